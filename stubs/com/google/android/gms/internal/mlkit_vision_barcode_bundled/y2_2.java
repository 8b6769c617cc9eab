// Stand-in for ML Kit's bundled protobuf-lite runtime (minified names; not on Maven Central): GeneratedMessageLite.Builder.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

public class y2_2 {
    protected final e3_2 defaultInstance;
    protected e3_2 instance;

    protected y2_2(e3_2 defaultInstance) {
        this.defaultInstance = defaultInstance;
        this.instance = (e3_2) defaultInstance.D(4, null, null);
    }
}
