/*
 * A single shared instance exists, built at class load and always returned by getDefaultInstance.
 */
package app.barcode;

/** A part of ScanConfig; only its default instance is read. */
public final class CornerPoints {
    private static final CornerPoints DEFAULT_INSTANCE = new CornerPoints();

    public static CornerPoints getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
