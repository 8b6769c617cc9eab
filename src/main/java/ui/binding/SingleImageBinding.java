/*
 * Declares the single typed view reference, an image view, that this binding exposes; the
 * remaining constructor arguments go to ViewDataBinding.
 */
package ui.binding;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.ViewDataBinding;

public abstract class SingleImageBinding extends ViewDataBinding {
    public final AppCompatImageView iconView;

    protected SingleImageBinding(Object component, View view, int localFieldCount, AppCompatImageView iconView) {
        super(component, view, localFieldCount);
        this.iconView = iconView;
    }
}
