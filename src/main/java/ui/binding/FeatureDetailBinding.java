/*
 * Declares the typed view references of the feature detail layout and the static factories that
 * inflate it. A subclass receives the views that data binding has already located and stores them
 * in final public fields. Both factories go through inflateInternal with the feature_detail
 * layout, no parent and attach set to false, so the caller must add the returned root to a view
 * hierarchy itself.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

import res.FeatureDetailLayouts;

public abstract class FeatureDetailBinding extends ViewDataBinding {
    public final MaterialButton startButton;
    public final NestedScrollView scrollView;
    public final AppCompatTextView titleText;
    public final View divider;
    public final MaterialButton actionButton;
    public final AppCompatTextView subtitleText;
    public final AppCompatTextView descriptionText;
    public final AppCompatTextView footerText;
    public final AppCompatTextView captionText;
    public final View bottomDivider;

    /**
     * localFieldCount tells ViewDataBinding how many observable fields it tracks; the
     * implementation passes 0.
     */
    protected FeatureDetailBinding(Object component, View view, int localFieldCount, MaterialButton startButton, NestedScrollView scrollView, AppCompatTextView titleText, View divider, MaterialButton actionButton, AppCompatTextView subtitleText, AppCompatTextView descriptionText, AppCompatTextView footerText, AppCompatTextView captionText, View bottomDivider) {
        super(component, view, localFieldCount);
        this.startButton = startButton;
        this.scrollView = scrollView;
        this.titleText = titleText;
        this.divider = divider;
        this.actionButton = actionButton;
        this.subtitleText = subtitleText;
        this.descriptionText = descriptionText;
        this.footerText = footerText;
        this.captionText = captionText;
        this.bottomDivider = bottomDivider;
    }

    public static FeatureDetailBinding inflate(LayoutInflater inflater) {
        // the default component is looked up, but the binding is inflated without one
        DataBindingUtil.getDefaultComponent();
        return inflateWithOwner(inflater, null);
    }

    /**
     * The cast assumes that data binding maps this layout to a FeatureDetailBinding; with another
     * layout id it would fail with ClassCastException.
     */
    public static FeatureDetailBinding inflateWithOwner(LayoutInflater inflater, Object component) {
        return (FeatureDetailBinding) inflateInternal(inflater, FeatureDetailLayouts.feature_detail, null, false, component);
    }
}
