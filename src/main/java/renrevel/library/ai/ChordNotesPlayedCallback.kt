/*
 * Forwards one chord's per-note grading arrays to the registered callback; when the counts show a
 * fully correct chord, also sends a stuck-mode step-over carrying an all-zero RectF.
 */
package renrevel.library.ai

import android.graphics.RectF

fun chordNotesPlayedOnCallback(
    ai: Ai,
    chordIndex: Int,
    correctedArray: IntArray,
    missedArray: IntArray,
    redunantArray: IntArray,
    correctedCount: Int,
    missedCount: Int,
    redunantCount: Int
) {
    val callback: IAiCallback? = ai.aiCallback?.get()
    if (callback != null) {
        callback.onChordNotesPlayed(chordIndex, correctedArray, missedArray, redunantArray)
    }
    // A chord played fully correct with no misses or extra notes advances stuck mode
    if (correctedCount > 0 && missedCount == 0 && redunantCount == 0) {
        val callback2: IAiCallback? = ai.aiCallback?.get()
        if (callback2 != null) {
            // Example: counts 3, 0, 0 reach this call; counts 3, 1, 0 or 0, 0, 0 do not.
            callback2.onStuckModeStepOver(RectF(0.0f, 0.0f, 0.0f, 0.0f), true)
        }
    }
}
