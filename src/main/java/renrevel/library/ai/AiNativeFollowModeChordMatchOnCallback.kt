/*
 * Passes a follow-mode chord match and its rate unchanged to the AI callback.
 */
package renrevel.library.ai

internal suspend fun Ai.nativeFollowModeChordMatchOnCallback(
    noteArray: IntArray,
    matchedChordIndex: Int,
    matchRate: Float
) {
    aiCallback?.get()?.onFollowModeChordOn(noteArray, matchedChordIndex, matchRate)
}
