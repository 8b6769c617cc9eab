/*
 * One instance is made when the class loads, and getDefaultInstance always returns that same
 * object.
 */
package app.barcode;

/** A part of ScanConfig; only its default instance is read. */
public final class BoundingBox {
    private static final BoundingBox DEFAULT_INSTANCE = new BoundingBox();

    public static BoundingBox getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
