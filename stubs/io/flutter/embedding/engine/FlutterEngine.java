package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewsController;

/**
 * Stand-in for Flutter's engine: no Dart VM runs here. It holds the messenger that the channels
 * use and the platform view registry.
 */
public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();

    /** getDartExecutor */
    public BinaryMessenger l() {
        return dartExecutor;
    }

    /** getPlatformViewsController */
    public PlatformViewsController r() {
        return platformViewsController;
    }
}
