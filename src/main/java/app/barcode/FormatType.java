/*
 * fromNumber checks the number table in order and returns the index plus one. So fromNumber(32)
 * finds index 6 and returns 7 (EAN-13), fromNumber(0) returns 1 (unknown), and 3, which is not in
 * the table, returns 0.
 */
package app.barcode;

/**
 * Barcode formats by their number: unknown, Code 128, Code 39, Code 93, Codabar, Data Matrix,
 * EAN-13, EAN-8, ITF, QR Code, UPC-A, UPC-E, PDF417, Aztec.
 */
final class FormatType {
    private static final int[] NUMBERS = {0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096};

    private FormatType() {
    }

    /** The format's position counted from 1, or 0 for a number that names no format. */
    static int fromNumber(int number) {
        for (int i = 0; i < NUMBERS.length; i++) {
            if (NUMBERS[i] == number) {
                return i + 1;
            }
        }
        return 0;
    }
}
