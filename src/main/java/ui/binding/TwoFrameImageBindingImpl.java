/*
 * Concrete binding for the two-frame image layout, which has no bound expressions. The constructor
 * maps views into a four-slot array using the id table and takes the root frame from slot 0. It
 * clears the root tag, registers the root and calls invalidateAll. The rebind that follows only
 * zeroes the dirty flag, and hasPendingBindings then returns false until the next invalidateAll.
 */
package ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;

import res.ViewIds;

public class TwoFrameImageBindingImpl extends TwoFrameImageBinding {

    // views
    private final FrameLayout root;

    // dirty flag
    private long dirtyFlag = 0xffffffffffffffffL;

    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(ViewIds.right_frame, 1);
        sViewsWithIds.put(ViewIds.image_view, 2);
        sViewsWithIds.put(ViewIds.left_frame, 3);
    }

    public TwoFrameImageBindingImpl(DataBindingComponent component, View view) {
        this(component, view, mapBindings(component, view, 4, null, sViewsWithIds));
    }

    private TwoFrameImageBindingImpl(DataBindingComponent component, View view, Object[] bindings) {
        // Arguments follow the base constructor's order rather than slot order: slot 3 becomes
        // leftFrame, slot 1 rightFrame and slot 2 imageView.
        super(component, view, 0, (FrameLayout) bindings[3], (FrameLayout) bindings[1], (ImageView) bindings[2]);

        this.root = (FrameLayout) bindings[0];
        this.root.setTag(null);

        setRootTag(view);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirtyFlag = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlag != 0) return true;
        }
        return false;
    }

    public void invalidateAll() {
        synchronized (this) {
            dirtyFlag = 1;
        }

        requestRebind();
    }
}
