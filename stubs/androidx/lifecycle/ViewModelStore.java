package androidx.lifecycle;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for AndroidX ViewModelStore: view models by key. */
public class ViewModelStore {
    /**
     * There is no clear() here, so stored models are never cleared.
     */
    final Map<String, ViewModel> map = new HashMap<>();
}
