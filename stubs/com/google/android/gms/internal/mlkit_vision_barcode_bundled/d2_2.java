// Stand-in for ML Kit's bundled protobuf-lite runtime (minified names; not on Maven Central): ByteString.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

/**
 * Holds no bytes and offers no size or byte access, unlike protobuf's ByteString.
 */
public final class d2_2 {
    /** EMPTY */
    public static final d2_2 c = new d2_2();

    private d2_2() {
    }
}
