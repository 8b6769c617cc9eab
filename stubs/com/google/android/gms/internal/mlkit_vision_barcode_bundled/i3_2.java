// Stand-in for ML Kit's bundled protobuf-lite runtime (minified names; not on Maven Central): Internal.EnumVerifier.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public interface i3_2 {
    /** isInRange */
    boolean a(int number);
}
