package com.idlefish.flutterboost.containers;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.android.TransparencyMode;

/**
 * Stand-in for FlutterBoostFragment (minified), over the platform's Fragment: a Dart page on the
 * shared engine, shown as a transparent placeholder that names the page.
 */
public class a_2 extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The render mode, transparency mode and destroy-engine arguments are kept but never read
        // here, whereas Flutter's fragment uses them to pick its surface, its background and the
        // engine's fate.
        return FlutterActivity.placeholder(getActivity(), getArguments().getString("url"));
    }

    /** isAdded */
    public final boolean K0() {
        return isAdded();
    }

    /** CachedEngineFragmentBuilder */
    public static class a_3 {
        private final Bundle args = new Bundle();

        /** url (the page name) */
        public a_3 g(String url) {
            args.putString("url", url);
            return this;
        }

        /** urlParams */
        public a_3 h(Map<String, Object> params) {
            args.putSerializable("url_param", (Serializable) new HashMap<>(params));
            return this;
        }

        /** uniqueId */
        public a_3 f(String uniqueId) {
            args.putString("unique_id", uniqueId);
            return this;
        }

        /** destroyEngineWithFragment */
        public a_3 c(boolean destroy) {
            args.putBoolean("destroy_engine_with_fragment", destroy);
            return this;
        }

        /** renderMode */
        public a_3 d(RenderMode mode) {
            args.putString("flutterview_render_mode", mode.name());
            return this;
        }

        /** transparencyMode */
        public a_3 e(TransparencyMode mode) {
            args.putString("flutterview_transparency_mode", mode.name());
            return this;
        }

        /** build */
        public a_2 a() {
            a_2 fragment = new a_2();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
