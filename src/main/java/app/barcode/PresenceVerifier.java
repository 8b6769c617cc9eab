/*
 * Shared i3_2 check over mode numbers that ScanConfig.D places in the array it passes to e3_2.u.
 */
package app.barcode;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.i3_2;

final class PresenceVerifier implements i3_2 {
    static final i3_2 INSTANCE;

    private PresenceVerifier() {
        super();
    }

    @Override
    public final boolean a(int number) {
        // True only when ModeType.fromNumber gives a nonzero result.
        return ModeType.fromNumber(number) != 0;
    }

    static {
        PresenceVerifier presenceVerifier = new PresenceVerifier();
        INSTANCE = presenceVerifier;
    }
}
