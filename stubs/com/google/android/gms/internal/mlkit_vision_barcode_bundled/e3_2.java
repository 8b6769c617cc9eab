// Stand-in for ML Kit's bundled protobuf-lite runtime (minified names; not on Maven Central): GeneratedMessageLite.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Nothing here parses or serializes a message, which GeneratedMessageLite does.
 */
public abstract class e3_2 {
    private static final Map<Class<?>, e3_2> DEFAULT_INSTANCES = new ConcurrentHashMap<>();

    /** registerDefaultInstance */
    protected static <T extends e3_2> void x(Class<T> type, T defaultInstance) {
        DEFAULT_INSTANCES.put(type, defaultInstance);
    }

    /** emptyProtobufList */
    protected static m3_2 r() {
        // Makes a new list on each call, where protobuf returns one shared empty list.
        return new m3_2<>(Collections.emptyList(), false);
    }

    /** emptyIntList */
    protected static k3_2 q() {
        return new k3_2(false);
    }

    /** mutableCopy */
    protected static m3_2 s(m3_2 list) {
        return new m3_2<>(list, true);
    }

    /** newMessageInfo: the message layout, kept as given. */
    protected static Object u(e3_2 defaultInstance, String info, Object[] objects) {
        return new Object[]{defaultInstance, info, objects};
    }

    /** dynamicMethod: 1 get/2 set the initialized flag, 3 message info, 4 new instance, 5 builder, 6 default instance. */
    protected abstract Object D(int action, Object arg1, Object arg2);
}
