/*
 * Wraps SheetPlayerView.colorOf so that callers always get an int: a null result and an
 * IllegalArgumentException both become the caller's fallback.
 */
package sheetplayer

import renrevel.library.sheetplayer.SheetPlayerView

object ColorUtils {
    /**
     * "#RRGGBB" or "#RRGGBBAA" (or a colour name Android knows) as a colour int, read as the score
     * view reads its colours; anything else gives the fallback.
     */
    fun parseColor(hex: String, fallback: Int): Int {
        return try {
            SheetPlayerView.colorOf(hex.trim()) ?: fallback
        } catch (e: IllegalArgumentException) {
            fallback
        }
    }
}
