/*
 * Restarts the given Ai's session, but only while its restartingWithAnimation flag is set. If
 * INativeAi reports it not started, a paused session is resumed and otherwise a fresh start
 * follows. A running one gets nativeAiRestart. Either path first refreshes loop A/B sheet state
 * for the current mode.
 */
package renrevel.library.ai

import renrevel.library.midi.IMidi

internal class AiRestartWithAnimation(private val ai: Ai) {
    fun run() {
        ai.log("[Ai] >>> restartWithAnimation")
        if (!ai.restartingWithAnimation) {
            return
        }
        if (!Ai.INativeAi.instance().nativeAiIsStarted(ai.pointer)) {
            // With playback id 0 and input mode None there is nothing to play, so it returns early
            // and skips the closing log line.
            if (ai.playbackId == 0L && ai.inputMode == EAiInputMode.None) {
                return
            }
            val mode = ai.getMode()
            ai.checkLoopABSheetState(mode, false)
            if (Ai.INativeAi.instance().nativeAiIsPaused(ai.pointer)) {
                Ai.INativeAi.instance().nativeAiResume(ai.pointer)
            } else {
                // Lights are reset only before a fresh start, never before a resume; a null
                // IMidi.instance skips the reset.
                IMidi.instance?.resetLights()
                Ai.INativeAi.instance().nativeAiStart(ai.pointer)
            }
        } else {
            val mode = ai.getMode()
            ai.checkLoopABSheetState(mode, true)
            Ai.INativeAi.instance().nativeAiRestart(ai.pointer)
        }
        ai.log("[Ai] <<< restartWithAnimation")
    }
}
