/*
 * The one instance is made at class load, and getDefaultInstance returns it every time.
 */
package app.barcode;

/** A part of ScanConfig; only its default instance is read. */
public final class Position {
    private static final Position DEFAULT_INSTANCE = new Position();

    public static Position getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
