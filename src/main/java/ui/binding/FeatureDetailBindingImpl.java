/*
 * Concrete binding for the feature detail layout. It locates the views, hands them to the base
 * class and, on each rebind, sets content descriptions on three text views from string resources.
 * A single dirty bit drives this: the constructor calls invalidateAll, which sets the bit and
 * requests a rebind. executeBindings then zeroes the flag and applies the descriptions only when
 * bit 0x1 was set.
 */
package ui.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingComponent;

import com.google.android.material.button.MaterialButton;

import adapters.ContentDescriptionSetter;
import res.StringResources;
import res.ViewIds;

public class FeatureDetailBindingImpl extends FeatureDetailBinding {

    // views
    private final ConstraintLayout root;
    private final AppCompatTextView labelTitle;

    // dirty flag
    private long dirtyFlag = 0xffffffffffffffffL;

    /**
     * Maps layout view ids to slots in the array that mapBindings fills. Slots 0 to 3 are absent
     * here; they hold the root and the three text views that receive descriptions.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();

        sViewsWithIds.put(ViewIds.footer_text, 4);
        sViewsWithIds.put(ViewIds.caption_text, 5);
        sViewsWithIds.put(ViewIds.scroll_view, 6);
        sViewsWithIds.put(ViewIds.title_text, 7);
        sViewsWithIds.put(ViewIds.bottom_divider, 8);
        sViewsWithIds.put(ViewIds.start_button, 9);
        sViewsWithIds.put(ViewIds.action_button, 10);
        sViewsWithIds.put(ViewIds.divider, 11);
    }

    public FeatureDetailBindingImpl(DataBindingComponent component, View view) {
        // 12 is the size of the bindings array, one more than 11, the highest slot in
        // sViewsWithIds.
        this(component, view, mapBindings(component, view, 12, null, sViewsWithIds));
    }

    private FeatureDetailBindingImpl(DataBindingComponent component, View view, Object[] bindings) {
        super(
                component,
                view,
                0,
                (MaterialButton) bindings[9],
                (NestedScrollView) bindings[6],
                (AppCompatTextView) bindings[7],
                (View) bindings[11],
                (MaterialButton) bindings[10],
                (AppCompatTextView) bindings[3],
                (AppCompatTextView) bindings[2],
                (AppCompatTextView) bindings[4],
                (AppCompatTextView) bindings[5],
                (View) bindings[8]
        );

        this.root = (ConstraintLayout) bindings[0];
        // The root and the three described text views have their tags cleared once mapping is
        // done.
        this.root.setTag(null);
        this.labelTitle = (AppCompatTextView) bindings[1];
        this.labelTitle.setTag(null);
        this.descriptionText.setTag(null);
        this.subtitleText.setTag(null);

        setRootTag(view);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        long flag;
        // The flag is copied and zeroed under the lock, so a concurrent invalidateAll lands either
        // before the copy or sets the bit again for a later pass.
        synchronized (this) {
            flag = dirtyFlag;
            dirtyFlag = 0;
        }

        // Example: after invalidateAll the flag is 1, and 1 & 0x1 is 1, so all three descriptions
        // are set. A later call with no new invalidation sees 0 and does nothing.
        if ((flag & 0x1L) != 0) {
            ContentDescriptionSetter.bind(labelTitle, labelTitle.getResources().getString(StringResources.feature_detail_title));
            ContentDescriptionSetter.bind(subtitleText, subtitleText.getResources().getString(StringResources.feature_detail_subtitle));
            ContentDescriptionSetter.bind(descriptionText, descriptionText.getResources().getString(StringResources.feature_detail_description));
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
