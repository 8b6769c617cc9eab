/*
 * Defines the lifecycle contract for plugins that attach to a Flutter engine, along with the
 * binding object they receive. A host builds one PluginBinding from a context, the engine, a
 * messenger, texture and platform view registries and a name transformer. It passes that binding
 * to onAttachedToEngine and later to onDetachedFromEngine. The binding only stores these values
 * and returns them through getters.
 */
package flutter.bridge;

import android.content.Context;

import io.flutter.embedding.engine.e_2;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.i_2;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {
    /**
     * Maps a legacy name to another string; the rule depends on whoever supplies the transformer.
     */
    interface NameTransformer {
        String transform(String legacy);
    }

    /**
     * Each field is final and set once by the constructor, so a binding never changes after the
     * host creates it.
     */
    class PluginBinding {

        private final Context context;
        private final io.flutter.embedding.engine.a_2 engine;
        private final BinaryMessenger messenger;
        private final TextureRegistry textureRegistry;
        private final i_2 platformViewRegistry;
        private final NameTransformer nameTransformer;
        private final e_2 registrar;

        public PluginBinding(Context context, io.flutter.embedding.engine.a_2 engine, BinaryMessenger messenger, TextureRegistry textureRegistry, i_2 platformViewRegistry, NameTransformer nameTransformer, e_2 registrar) {
            this.context = context;
            this.engine = engine;
            this.messenger = messenger;
            this.textureRegistry = textureRegistry;
            this.platformViewRegistry = platformViewRegistry;
            this.nameTransformer = nameTransformer;
            this.registrar = registrar;
        }

        /**
         * Returns the context exactly as it was passed in; nothing converts it to the application
         * context, so the host must supply that one.
         */
        public Context getApplicationContext() {
            return context;
        }

        public BinaryMessenger getBinaryMessenger() {
            return messenger;
        }

        public NameTransformer getNameTransformer() {
            return nameTransformer;
        }

        public io.flutter.embedding.engine.a_2 getFlutterEngine() {
            return engine;
        }

        public i_2 getPlatformViewRegistry() {
            return platformViewRegistry;
        }

        public TextureRegistry getTextureRegistry() {
            return textureRegistry;
        }
    }

    void onAttachedToEngine(PluginBinding binding);

    /**
     * Called with a binding when the plugin leaves the engine; it is the counterpart of
     * onAttachedToEngine.
     */
    void onDetachedFromEngine(PluginBinding binding);
}
