package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Stand-in for Flutter's FlutterActivity: it sets up an engine (its own, or the one that
 * provideFlutterEngine gives), lets the subclass configure it, and shows the Dart page as a plain
 * placeholder that names the page.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
        // No cached engine id is read from the intent here, unlike Flutter's activity.
        if (flutterEngine == null) flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
        setContentView(placeholder(this, getPageName()));
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    /**
     * This is empty here, while Flutter's default registers the generated plugins with the engine.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public Context getContext() {
        return this;
    }

    /** The Dart route shown: the intent's "route", else "/". */
    protected String getPageName() {
        String route = getIntent().getStringExtra("route");
        return route != null ? route : "/";
    }

    /** What the stand-in shows in place of a Flutter page. */
    public static View placeholder(Context context, String page) {
        TextView view = new TextView(context);
        view.setText("Flutter page: " + page);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.GRAY);
        return view;
    }
}
