package renrevel.library.ai

// Helper class for notifying an audio detection error
internal class CenterCErrorNotifier(private val ai: Ai, private val error: Int) {
    /**
     * Skipped silently when the callback or the object it yields is null.
     */
    operator fun invoke() {
        ai.aiCallback?.get()?.onAudioDetectError(error)
    }
}
