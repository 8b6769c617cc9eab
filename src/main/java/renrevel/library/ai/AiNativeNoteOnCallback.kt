/*
 * Relays engine note events and their on/off and correctness flags onward.
 */
package renrevel.library.ai

/**
 * ai運算機 音符signal呼回
 */
internal suspend fun Ai.nativeNoteOnCallback(ns: IntArray, isNoteOn: Boolean, correct: Boolean) {
    aiNoteCallback?.get()?.onAiNotes(ns, isNoteOn, correct)
}
