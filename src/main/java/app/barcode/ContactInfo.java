/*
 * getDefaultInstance hands out one shared object, made once when the class is first loaded.
 */
package app.barcode;

/** A part of ScanConfig; only its default instance is read. */
public final class ContactInfo {
    private static final ContactInfo DEFAULT_INSTANCE = new ContactInfo();

    public static ContactInfo getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
