/*
 * Declares public final references to a container layout and the two image views of an icon pair
 * layout. A subclass passes in the views that data binding found, and the component, root view and
 * field count go on to ViewDataBinding.
 */
package ui.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

public abstract class IconPairBinding extends ViewDataBinding {
    public final AppCompatImageView firstIcon;
    public final AppCompatImageView secondIcon;
    public final ConstraintLayout container;

    protected IconPairBinding(Object component, View view, int localFieldCount, AppCompatImageView firstIcon, AppCompatImageView secondIcon, ConstraintLayout container) {
        super(component, view, localFieldCount);
        this.firstIcon = firstIcon;
        this.secondIcon = secondIcon;
        this.container = container;
    }
}
