/*
 * Seven practice steps, UndefinedStep first and PlaybackStep last; getEntries returns one
 * EnumEntries list built from values() at class load.
 */
package renrevel.library.ai;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EAiPracticeStep {
    UndefinedStep,
    RightHandStep,
    LeftHandStep,
    BothHandsStep,
    FollowModeSlowSpeedStep,
    FollowModeStandardSpeedStep,
    PlaybackStep;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(EAiPracticeStep.values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
