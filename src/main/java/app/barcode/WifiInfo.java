/*
 * Every getDefaultInstance call returns the same object, which is made once at class load.
 */
package app.barcode;

/** A part of ScanConfig; only its default instance is read. */
public final class WifiInfo {
    private static final WifiInfo DEFAULT_INSTANCE = new WifiInfo();

    public static WifiInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
