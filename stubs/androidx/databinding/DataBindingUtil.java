package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Stand-in for AndroidX DataBindingUtil: inflates a layout and hands it to the app's binder mapper. */
public class DataBindingUtil {
    private static final DataBinderMapperImpl mapper = new DataBinderMapperImpl();
    private static DataBindingComponent defaultComponent = null;

    public static DataBindingComponent getDefaultComponent() {
        return defaultComponent;
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent, DataBindingComponent component) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        // Only the last child is bound, where the library binds every child added, as from a merge
        // layout.
        if (attachToParent) view = parent.getChildAt(parent.getChildCount() - 1);
        return (T) mapper.getDataBinder(component, view, layoutId);
    }
}
