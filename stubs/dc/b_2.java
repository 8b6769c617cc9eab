package dc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.flutter.embedding.engine.a_2;

/**
 * Stand-in for FlutterBoost (minified): one shared engine, the app's delegate that pushes routes,
 * and the activity on top (followed through the application's lifecycle callbacks, as FlutterBoost does).
 */
public class b_2 {

    public interface Callback {
        void onStart(a_2 engine);
    }

    private static final b_2 instance = new b_2();

    private a_2 engine;
    private d_2 delegate;
    private Activity topActivity;

    /** instance */
    public static b_2 f() {
        return instance;
    }

    /** setup: makes the engine and hands it to the callback at once; the activities that start from now on are followed. */
    public void i(Application application, d_2 delegate, Callback callback) {
        this.delegate = delegate;
        // A fresh engine with no Dart run in it is made on each call, whereas FlutterBoost's setup
        // starts the Dart entrypoint on its engine.
        engine = new a_2();
        topActivity = null;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { topActivity = activity; }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { topActivity = activity; }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { if (topActivity == activity) topActivity = null; }
        });
        if (callback != null) callback.onStart(engine);
    }

    /** currentActivity */
    public Activity c() {
        return topActivity;
    }

    /** getEngine */
    public a_2 d() {
        return engine;
    }

    /** open: a Flutter page, through the delegate. */
    public void g(r options) {
        delegate.c(options);
    }

    /** The Dart side pushes a native route (played by tests). */
    public void pushNativeRoute(r options) {
        delegate.a(options);
    }
}
