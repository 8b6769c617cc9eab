/*
 * Turns enum ordinals boxed in IntRef into EAiMode and EAiPracticeStepState, then uses length to
 * choose the callback method: 4 to 6 gives a normal phrase step, 12 gives a messy-phrase step, and
 * any other length sends nothing.
 */
package renrevel.library.ai

import kotlin.jvm.internal.Ref

fun phrasePracticeStepOnCallback(
    ai: Ai,
    modeIndex: Ref.IntRef,
    stepStateIndex: Ref.IntRef,
    length: Int,
    phraseIndexBase1: Ref.IntRef,
    enabledTrack: Ref.IntRef,
    leftMessies: Ref.IntRef,
    phraseState: Ref.IntRef,
    playbackId: Long,
    messyIndex: Ref.IntRef,
    messyStep: Ref.IntRef,
    messyStepState: Ref.IntRef,
    allMessyFinished: Ref.IntRef
) {
    // An ordinal outside the enum throws ArrayIndexOutOfBoundsException here, before length is
    // checked.
    val mode = EAiMode.values()[modeIndex.element]
    val practiceState = EAiPracticeStepState.values()[stepStateIndex.element]
    if (length in 4..6 ) {
        val callback: IAiCallback? = ai.aiCallback?.get()
        if (callback != null) {
            callback.onPhrasePractisedStep(mode, phraseIndexBase1.element, enabledTrack.element, practiceState, leftMessies.element, phraseState.element, playbackId)
            return
        }
        return
    }
    if (length == 12) {
        val callback2: IAiCallback? = ai.aiCallback?.get()
        if (callback2 != null) {
            // allMessyFinished becomes true only when it equals 1, so 0 and 2 both pass false.
            callback2.onPhraseMessyPractisedStep(phraseIndexBase1.element, enabledTrack.element, messyIndex.element, messyStep.element, messyStepState.element, allMessyFinished.element == 1, playbackId)
            return
        }
        return
    }
}
