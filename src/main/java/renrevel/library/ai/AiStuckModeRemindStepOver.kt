/*
 * Reports a stuck-mode step over with an all-zero RectF and record2play true.
 */
package renrevel.library.ai

import android.graphics.RectF

internal class AiStuckModeRemindStepOver(private val ai: Ai) {
    fun run() {
        ai.aiCallback?.get()?.onStuckModeStepOver(RectF(0f, 0f, 0f, 0f), true)
    }
}
