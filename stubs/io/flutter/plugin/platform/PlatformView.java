package io.flutter.plugin.platform;

import android.view.View;

/** Stand-in for Flutter's PlatformView: a native view shown inside a Flutter page. */
public interface PlatformView {
    View getView();

    void dispose();
}
