/*
 * Three view modes taken by ISheetView.setViewMode, each carrying a fixed string that its getter
 * returns (for example Normal carries "native"); getEntries lists the modes in declaration order.
 */
package renrevel.library.sheetplayer;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EViewMode {
    Normal("native"),
    NoteOnly("noteOnly"),
    LyricsOnly("lyricsOnly");

    private final String value;

    EViewMode(final String value) {
        this.value = value;
    }

    public final String getValue$library_playerWithAiRelease() {
        return value;
    }

    public static EnumEntries<EViewMode> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
