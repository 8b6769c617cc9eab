/*
 * Input source choice of None, AI or Midi, with getEntries returning one EnumEntries list built at
 * load.
 */
package renrevel.library.ai;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EAiInputMode {
    None,
    AI,
    Midi;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(EAiInputMode.values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
