/*
 * Two count-down sound choices, exposed in declaration order through getEntries as a Kotlin
 * EnumEntries list built once.
 */
package renrevel.library.sheetplayer;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ECountDownSound {
    Metronome,
    GirlVoice;

    public static EnumEntries<ECountDownSound> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
