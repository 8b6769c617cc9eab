/*
 * Shared i3_2 check that ScanConfig.D places in the array it passes to e3_2.u.
 */
package app.barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.i3_2;

final class NonZeroVerifier implements i3_2 {
    static final i3_2 INSTANCE;

    @Override
    public final boolean a(int number) {
        // Accepts a number only when FormatType.fromNumber maps it to something other than 0.
        return FormatType.fromNumber(number) != 0;
    }

    private NonZeroVerifier() {
        super();
    }

    static {
        NonZeroVerifier nonZeroVerifier = new NonZeroVerifier();
        INSTANCE = nonZeroVerifier;
    }
}
