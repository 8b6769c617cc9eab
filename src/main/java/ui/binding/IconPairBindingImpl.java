/*
 * Concrete binding for the icon pair layout, which has no bound expressions: it only maps views
 * and keeps a dirty flag. The constructor fills a four-slot bindings array, takes the root frame
 * from slot 0 and the container and icons from the id table. It then calls invalidateAll, which
 * sets the flag and requests a rebind; executeBindings answers that by zeroing the flag.
 */
package ui.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import res.ViewIds;

public class IconPairBindingImpl extends IconPairBinding {

    // views
    private final FrameLayout root;

    // dirty flag
    private long dirtyFlag = 0xffffffffffffffffL;

    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(ViewIds.container, 1);
        sViewsWithIds.put(ViewIds.icon, 2);
        sViewsWithIds.put(ViewIds.first_icon, 3);
    }

    public IconPairBindingImpl(DataBindingComponent component, View view) {
        this(component, view, mapBindings(component, view, 4, null, sViewsWithIds));
    }

    private IconPairBindingImpl(DataBindingComponent component, View view, Object[] bindings) {
        // Slot 3 (first_icon) becomes firstIcon and slot 2 (icon) becomes secondIcon, so the field
        // names do not match the layout ids one to one.
        super(component, view, 0, (AppCompatImageView) bindings[3], (AppCompatImageView) bindings[2], (ConstraintLayout) bindings[1]);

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
        // True from construction until the first executeBindings, because the flag starts as all
        // ones and invalidateAll sets it to 1.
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
