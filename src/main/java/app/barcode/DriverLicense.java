/*
 * Callers of getDefaultInstance all get the same object, created once at class load.
 */
package app.barcode;

/** A part of ScanConfig; only its default instance is read. */
public final class DriverLicense {
    private static final DriverLicense DEFAULT_INSTANCE = new DriverLicense();

    public static DriverLicense getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
