/*
 * Five step states, UndefinedStepState first; getEntries returns one EnumEntries list built from
 * values() at class load.
 */
package renrevel.library.ai;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EAiPracticeStepState {
    UndefinedStepState,
    StepStateStarted,
    StepStatePaused,
    StepStateFinished,
    StepStateStopped;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(EAiPracticeStepState.values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
