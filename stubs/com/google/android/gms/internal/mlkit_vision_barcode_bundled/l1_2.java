// Stand-in for ML Kit's bundled protobuf-lite runtime (minified names; not on Maven Central): a nested message of the barcode proto.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public final class l1_2 {
    private static final l1_2 DEFAULT_INSTANCE = new l1_2();

    /** getDefaultInstance */
    public static l1_2 F() {
        return DEFAULT_INSTANCE;
    }
}
