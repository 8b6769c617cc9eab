/*
 * Two player error codes; getEntries returns them in declaration order as a Kotlin EnumEntries
 * list built when the class loads.
 */
package renrevel.library.sheetplayer;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EPlayerErrorCode {
    DownloadCcmzError,
    DownloadLyricCcmzError;

    public static EnumEntries<EPlayerErrorCode> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
