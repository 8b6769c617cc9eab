/*
 * Three modes, set and read through ISheetView.setJianpuSingMode and getJianpuSingMode; getEntries
 * lists them in declaration order.
 */
package renrevel.library.sheetplayer;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ESingMode {
    Normal,
    SingScore,
    SingSong;

    public static EnumEntries<ESingMode> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
