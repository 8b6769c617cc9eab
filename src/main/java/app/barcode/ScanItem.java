package app.barcode;

/** An item of ScanConfig. */
public final class ScanItem {
}
