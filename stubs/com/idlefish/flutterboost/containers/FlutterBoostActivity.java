package com.idlefish.flutterboost.containers;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.g_2;
import io.flutter.embedding.engine.FlutterEngine;

/** Stand-in for FlutterBoost's activity container: a Dart page on the shared engine, shown as a placeholder. */
public class FlutterBoostActivity extends FlutterActivity {

    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        return dc.b_2.f().d();
    }

    @Override
    protected String getPageName() {
        return getIntent().getStringExtra("url");
    }

    /** CachedEngineIntentBuilder */
    public static class a_2 {
        private final Class<? extends FlutterBoostActivity> activityClass;
        private String backgroundMode;
        private boolean destroyEngineWithActivity;
        private String uniqueId;
        private String url;
        private Map<String, Object> urlParams;

        public a_2(Class<? extends FlutterBoostActivity> activityClass) {
            this.activityClass = activityClass;
        }

        /** backgroundMode */
        public a_2 a(g_2.a_2 mode) {
            backgroundMode = mode.name();
            return this;
        }

        /** destroyEngineWithActivity */
        public a_2 c(boolean destroy) {
            destroyEngineWithActivity = destroy;
            return this;
        }

        /** uniqueId */
        public a_2 d(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        /** url (the page name) */
        public a_2 e(String url) {
            this.url = url;
            return this;
        }

        /** urlParams */
        public a_2 f(Map<String, Object> params) {
            urlParams = params;
            return this;
        }

        /** build */
        public Intent b(Context context) {
            // The background mode and destroy-engine flag go into the intent but nothing here
            // reads them, whereas Flutter's activity reads these extras to set its background and
            // to decide whether to destroy the engine along with itself.
            return new Intent(context, activityClass)
                    .putExtra("background_mode", backgroundMode)
                    .putExtra("destroy_engine_with_activity", destroyEngineWithActivity)
                    .putExtra("unique_id", uniqueId)
                    .putExtra("url", url)
                    .putExtra("url_param", urlParams == null ? null : (Serializable) new HashMap<>(urlParams));
        }
    }
}
