package renrevel.library.ai

// Helper class for notifying notes detected
internal class NotesDetectedNotifier(
    private val ai: Ai,
    private val notes: IntArray
) {
    /**
     * Does nothing when no callback is set or get() yields null; the same array is handed over.
     */
    operator fun invoke() {
        ai.aiCallback?.get()?.onNotesDetected(notes)
    }
}
