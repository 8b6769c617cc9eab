// Stand-in for ML Kit's bundled protobuf-lite runtime (minified names; not on Maven Central): MessageLiteOrBuilder.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public interface p4_2 {
}
