/*
 * Maps a native state ordinal to EAiState and reports it.
 */
package renrevel.library.ai

fun stateOnCallback(ai: Ai, state: Int) {
    val callback: IAiCallback? = ai.aiCallback?.get()
    if (callback != null) {
        callback.onStateChange(EAiState.values()[state])
    }
}
