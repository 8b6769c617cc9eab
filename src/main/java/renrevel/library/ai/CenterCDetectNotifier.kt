/*
 * Sends a center C detection result to the callback reached through Ai; each Ref's element is read
 * when invoked, so later writes to the shared Refs are what get sent.
 */
package renrevel.library.ai

import kotlin.jvm.internal.Ref

// Helper class for notifying center C detection
internal class CenterCDetectNotifier(
    private val ai: Ai,
    private val lastNote: Ref.IntRef,
    private val centerCTimes: Ref.IntRef,
    private val volumeF: Ref.FloatRef,
    private val score: Ref.IntRef,
    private val isGood: Ref.BooleanRef
) {
    operator fun invoke() {
        ai.aiCallback?.get()
            ?.onCenterCDetect(
                lastNote.element,
                centerCTimes.element,
                volumeF.element,
                score.element,
                isGood.element
            )
    }
}
