/*
 * Nine playback states, reported by IMp3PlayerProgressCallback and ILyricPlayerProgressCallback;
 * getEntries returns them in declaration order, cached once from values().
 */
package renrevel.library.sheetplayer;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EPlayState {
    None,
    Error,
    Loading,
    Stopped,
    Prepared,
    CountingDown,
    Playing,
    Paused,
    End;

    public static EnumEntries<EPlayState> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
