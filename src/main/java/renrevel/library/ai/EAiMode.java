/*
 * Nine modes, Stuck through Growup, whose ordinals follow declaration order; getEntries returns
 * one EnumEntries list built from values().
 */
package renrevel.library.ai;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EAiMode {
    Stuck,
    Follow,
    Free,
    WaterfallStuck,
    FollowStuck,
    StaticStuck,
    UnpracticedStuck,
    StuckWithPhrases,
    Growup;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(EAiMode.values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
