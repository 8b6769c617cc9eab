/*
 * Four detection outcomes, NoResult to Worst, with getEntries returning one EnumEntries list built
 * from values() at class load.
 */
package renrevel.library.ai;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EAiAudioDetectResult {
    NoResult,
    Good,
    Bad,
    Worst;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(EAiAudioDetectResult.values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
