package sheetplayer

import android.graphics.Color

object ColorUtils {
    /**
     * "#RRGGBB" or "#AARRGGBB" (or a colour name Android knows) as a colour int; anything else
     * gives the fallback.
     */
    fun parseColor(hex: String, fallback: Int): Int {
        return try {
            Color.parseColor(hex.trim())
        } catch (e: IllegalArgumentException) {
            fallback
        }
    }
}
