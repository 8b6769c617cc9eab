/*
 * The single instance is created at class load, and every getDefaultInstance call returns that one
 * object.
 */
package app.barcode;

/** A part of ScanConfig; only its default instance is read. */
public final class ColorInfo {
    private static final ColorInfo DEFAULT_INSTANCE = new ColorInfo();

    public static ColorInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
