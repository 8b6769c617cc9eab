// Stand-in for ML Kit's bundled protobuf-lite runtime (minified names; not on Maven Central): Internal.IntList.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

import java.util.Collections;

public class k3_2 extends m3_2<Integer> {
    k3_2(boolean modifiable) {
        super(Collections.emptyList(), modifiable);
    }
}
