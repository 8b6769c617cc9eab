/*
 * Captures one audio note detection result at construction and, when invoked, passes it unchanged
 * to the callback reached through Ai.
 */
package renrevel.library.ai

// Helper class for notifying audio note detection
internal class AudioNoteDetectNotifier(
    private val ai: Ai,
    private val detectingNote: Int,
    private val lastNote: Int,
    private val okTimes: Int,
    private val scoreF: Float,
    private val scoreTimes: Int,
    private val volumeF: Float,
    private val result: EAiAudioDetectResult
) {
    operator fun invoke() {
        // Skips the call when aiCallback is null or its get() returns null.
        ai.aiCallback?.get()
            ?.onAudioNoteDetect(
                detectingNote,
                lastNote,
                okTimes,
                scoreF,
                scoreTimes,
                volumeF,
                result
            )
    }
}
