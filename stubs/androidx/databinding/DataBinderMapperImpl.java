package androidx.databinding;

import android.view.View;

import res.R;
import ui.binding.FeatureDetailBindingImpl;
import ui.binding.IconPairBindingImpl;
import ui.binding.SingleImageBindingImpl;
import ui.binding.TwoFrameImageBindingImpl;

/**
 * Stand-in for the mapper that the data-binding compiler generates from the app's layouts:
 * each data-binding layout to its binding class.
 */
class DataBinderMapperImpl {
    /**
     * The layout id alone decides here. The generated mapper also verifies the root's tag and
     * throws on a mismatch.
     */
    ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.feature_detail) return new FeatureDetailBindingImpl(component, view);
        if (layoutId == R.layout.icon_pair) return new IconPairBindingImpl(component, view);
        if (layoutId == R.layout.single_image) return new SingleImageBindingImpl(component, view);
        if (layoutId == R.layout.two_frame_image) return new TwoFrameImageBindingImpl(component, view);
        return null;
    }
}
