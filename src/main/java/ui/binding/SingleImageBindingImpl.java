/*
 * Concrete binding for a layout made of a root frame and one image view, with nothing to bind.
 * mapBindings fills a two-slot array: slot 0 holds the root and slot 1 the view whose id is icon.
 * The constructor clears the root tag, registers the root and calls invalidateAll, which marks the
 * binding dirty and requests a rebind. executeBindings completes that rebind only by zeroing the
 * flag.
 */
package ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;

import res.ViewIds;

public class SingleImageBindingImpl extends SingleImageBinding {

    // views
    private final FrameLayout root;

    // dirty flag
    private long dirtyFlag = 0xffffffffffffffffL;

    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(ViewIds.icon, 1);
    }

    public SingleImageBindingImpl(DataBindingComponent component, View view) {
        this(component, view, mapBindings(component, view, 2, null, sViewsWithIds));
    }

    private SingleImageBindingImpl(DataBindingComponent component, View view, Object[] bindings) {
        // A cast failure here means the icon view in the layout is not an AppCompatImageView.
        super(component, view, 0, (AppCompatImageView) bindings[1]);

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
