/*
 * Packs and unpacks 32-bit ARGB colour ints without Android classes, with alpha in the top byte
 * and blue in the lowest. It also names common colours in that form.
 */
package com.galnero.xmlscore.util

class Color {
    companion object {
        const val BLACK: Int = -0x1000000
        const val DKGRAY: Int = -0xbbbbbc
        const val GRAY: Int = -0x777778
        const val LTGRAY: Int = -0x333334
        const val WHITE: Int = -0x1
        const val RED: Int = -0x10000
        const val GREEN: Int = -0xff0100
        const val BLUE: Int = -0xffff01
        const val YELLOW: Int = -0x100
        const val CYAN: Int = -0xff0001
        const val MAGENTA: Int = -0xff01
        const val TRANSPARENT = 0

        /**
         * Each 0..1 channel is scaled to 0..255 and rounded by adding 0.5 before truncating, e.g.
         * 0.5 gives 127.5 + 0.5 = 128.
         */
        fun argb(alpha: Float, red: Float, green: Float, blue: Float): Int {
            return ((alpha * 255.0f + 0.5f).toInt() shl 24) + ((red * 255.0f + 0.5f).toInt() shl 16) + ((green * 255.0f + 0.5f).toInt() shl 8) + (blue * 255.0f + 0.5f).toInt()
        }

        /**
         * Channels are added, not masked, so each must already be 0..255; alpha 255 sets the sign
         * bit, which is why opaque constants such as BLACK are negative.
         */
        fun argb(alpha: Int, red: Int, green: Int, blue: Int): Int {
            return (alpha shl 24) + (red shl 16) + (green shl 8) + blue
        }

        /**
         * Converting to unsigned first makes the shift fill with zeros; the mask then keeps one
         * byte, so every result is 0..255.
         */
        fun alpha(color: Int): Int {
            return (color.toUInt() shr 24 and 0xffu).toInt()
        }

        fun blue(color: Int): Int {
            return (color.toUInt() and 0xffu).toInt()
        }

        fun green(color: Int): Int {
            return (color.toUInt() shr 8 and 0xffu).toInt()
        }

        fun red(color: Int): Int {
            return (color.toUInt() shr 16 and 0xffu).toInt()
        }

        fun rgb(red: Int, green: Int, blue: Int): Int {
            return (255 shl 24) + (red shl 16) + (green shl 8) + blue
        }
    }
}

/**
 * A colour from the score JSON (packed ARGB in an unsigned number) as an Android colour int.
 */
fun ULong.colorValue(): Int = toLong().toInt()
