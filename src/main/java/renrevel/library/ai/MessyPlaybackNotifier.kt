/*
 * Reports a messy state change to the callback reached through Ai, picking the callback method by
 * the isPlaying value.
 */
package renrevel.library.ai

import kotlin.jvm.internal.Ref

// Helper class for notifying messy playback state
internal class MessyPlaybackNotifier(
    private val ai: Ai,
    private val isPlaying: Ref.IntRef,
    private val messyIndex: Ref.IntRef,
    private val playbackId: Long
) {
    operator fun invoke() {
        // Both Refs are read at call time; any value other than 0, 1 or 2 sends nothing.
        when (isPlaying.element) {
            1 -> {
                ai.aiCallback?.get()?.onMessyPlaybacked(messyIndex.element, playbackId)
            }

            0 -> {
                ai.aiCallback?.get()?.onMessyPractised(messyIndex.element, playbackId)
            }

            2 -> {
                ai.aiCallback?.get()?.onMessySwitched(messyIndex.element, playbackId)
            }
        }
    }
}
