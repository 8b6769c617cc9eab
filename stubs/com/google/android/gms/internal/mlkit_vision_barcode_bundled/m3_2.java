// Stand-in for ML Kit's bundled protobuf-lite runtime (minified names; not on Maven Central): Internal.ProtobufList.
package com.google.android.gms.internal.mlkit_vision_barcode_bundled;

import java.util.ArrayList;
import java.util.Collection;

public class m3_2<E> extends ArrayList<E> {
    private final boolean modifiable;

    m3_2(Collection<? extends E> items, boolean modifiable) {
        super(items);
        this.modifiable = modifiable;
    }

    /** isModifiable */
    public boolean d() {
        return modifiable;
    }
}
