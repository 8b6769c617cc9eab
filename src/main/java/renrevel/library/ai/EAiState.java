/*
 * Three states, Stopped, Started and Paused, with getEntries returning one EnumEntries list built
 * at load.
 */
package renrevel.library.ai;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EAiState {
    Stopped,
    Started,
    Paused;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(EAiState.values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
