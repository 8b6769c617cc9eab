/*
 * Lists eleven count-down modes; getEntries returns them as a Kotlin EnumEntries list, built once
 * from values() in declaration order.
 */
package renrevel.library.sheetplayer;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ECountDownMode {
    SkipPrelude,
    None,
    Fixed,
    Beats,
    BeatsWithSound,
    ThreeSeconds,
    ThreeSecondsWithSound,
    ThreeBeats,
    ThreeBeatsWithSound,
    Beats3,
    BeatsWithSound3;

    public static EnumEntries<ECountDownMode> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
