package app.barcode;

/** A part of ScanConfig; only its type is named. */
public final class ExtraInfo {
}
