/*
 * The three event kinds passed to INotifyEventCallback.onNotifyEvent; getEntries returns them in
 * declaration order as a cached Kotlin EnumEntries list.
 */
package renrevel.library.sheetplayer;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ENotifyEventType {
    Begin,
    AccompanimentPreludeShow,
    AccompanimentPreludeHide;

    public static EnumEntries<ENotifyEventType> getEntries() {
        return $ENTRIES;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
