/*
 * fromNumber shifts each number from 0 to 12 up by one, so 4 (phone) gives 5. Numbers such as -1
 * or 13 give 0, which no type uses.
 */
package app.barcode;

/**
 * Barcode value types by their number: 0 unknown, 1 contact info, 2 email, 3 ISBN, 4 phone,
 * 5 product, 6 SMS, 7 text, 8 URL, 9 Wi-Fi, 10 geo point, 11 calendar event, 12 driver licence.
 */
final class ModeType {
    private static final int LAST = 12;

    private ModeType() {
    }

    /** The type's position counted from 1, or 0 for a number that names no type. */
    static int fromNumber(int number) {
        return number >= 0 && number <= LAST ? number + 1 : 0;
    }
}
