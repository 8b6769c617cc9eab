/*
 * Builder seeded with ScanConfig.DEFAULT_INSTANCE; its argument is never read, so ScanConfig.D can
 * pass null.
 */
package app.barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.p4_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.y2_2;

public final class MessageBuilder extends y2_2 implements p4_2 {

    MessageBuilder(BuilderHelper builderHelper) {
        super(ScanConfig.DEFAULT_INSTANCE);
    }
}
