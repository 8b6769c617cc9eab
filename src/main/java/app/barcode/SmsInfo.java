/*
 * getDefaultInstance always returns the single object created at class load.
 */
package app.barcode;

/** A part of ScanConfig; only its default instance is read. */
public final class SmsInfo {
    private static final SmsInfo DEFAULT_INSTANCE = new SmsInfo();

    public static SmsInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
