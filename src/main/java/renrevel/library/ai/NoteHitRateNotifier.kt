package renrevel.library.ai

// Helper class for notifying note hit rate
internal class NoteHitRateNotifier(private val ai: Ai, private val hitRate: Float) {
    /**
     * No-op when the callback or the object it yields is null.
     */
    operator fun invoke() {
        ai.aiCallback?.get()?.onNoteHitRate(hitRate)
    }
}
