/*
 * Measures text width at a given size with a fresh default Paint per call, so custom fonts, bold
 * and italic are not applied.
 */
package app.logging

import android.graphics.Paint

abstract class TextMeasure {
    companion object {
        @JvmStatic
        fun measureText(
            text: String,
            size: Double
        ): Double {
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            p.textSize = size.toFloat()
            return p.measureText(text).toDouble()
        }
    }
}
