package io.flutter.plugin.platform;

/** Stand-in for Flutter's PlatformViewsController: only its registry. */
public class PlatformViewsController {
    private final i_2 registry = new i_2();

    /** getRegistry */
    public i_2 V() {
        return registry;
    }
}
