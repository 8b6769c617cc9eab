/*
 * Sends one messy practice step report to the callback reached through Ai when invoked. Step,
 * state and the three step arrays are read from Refs at call time; the index, welldone flag and
 * two IntArrays are held as given at construction.
 */
package renrevel.library.ai

import kotlin.jvm.internal.Ref

// Helper class for notifying messy practice steps
internal class MessyPracticeStepNotifier(
    private val ai: Ai,
    private val messyIndex: Int,
    private val currStep: Ref.ObjectRef<EAiPracticeStep>,
    private val welldone: Boolean,
    private val stepSt: Ref.ObjectRef<EAiPracticeStepState>,
    private val finishedSteps: Ref.ObjectRef<Array<EAiPracticeStep>>,
    private val unfinishedSteps: Ref.ObjectRef<Array<EAiPracticeStep>>,
    private val requiredSteps: Ref.ObjectRef<Array<EAiPracticeStep>>,
    private val finishedm: IntArray,
    private val unfinishedm: IntArray
) {
    operator fun invoke() {
        // Nothing is sent without a callback.
        ai.aiCallback?.get()?.onMessyPractisedStep(
            this.messyIndex, this.currStep.element,
            this.welldone, this.stepSt.element,
            this.finishedSteps.element,
            this.unfinishedSteps.element,
            this.requiredSteps.element,
            this.finishedm, this.unfinishedm
        )
    }
}
