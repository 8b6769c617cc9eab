/*
 * Declares references to the left and right frame layouts and the image view of a two-frame
 * layout, stored as public final fields once the subclass passes in the views it found.
 */
package ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.ViewDataBinding;

public abstract class TwoFrameImageBinding extends ViewDataBinding {
    public final FrameLayout leftFrame;
    public final FrameLayout rightFrame;
    public final ImageView imageView;

    protected TwoFrameImageBinding(Object component, View view, int localFieldCount, FrameLayout leftFrame, FrameLayout rightFrame, ImageView imageView) {
        super(component, view, localFieldCount);
        this.leftFrame = leftFrame;
        this.rightFrame = rightFrame;
        this.imageView = imageView;
    }
}
