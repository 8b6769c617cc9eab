package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Flutter's PlatformViewRegistry (minified): keeps each view factory by its type. */
public class i_2 {
    public final Map<String, PlatformViewFactory> factories = new HashMap<>();

    /** registerViewFactory */
    public boolean a(String viewTypeId, PlatformViewFactory factory) {
        if (factories.containsKey(viewTypeId)) return false;
        factories.put(viewTypeId, factory);
        return true;
    }
}
