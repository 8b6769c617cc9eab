// Stand-in for ML Kit's bundled protobuf-lite runtime (minified names; not on Maven Central): a marker interface with no members.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public interface h3_2 {
}
