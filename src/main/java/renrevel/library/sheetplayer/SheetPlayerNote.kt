/*
 * Notifies every noteCallback entry of a note on or off event.
 */
package renrevel.library.sheetplayer

@Suppress("UNUSED")
internal fun SheetPlayer.deliverNote(isNoteOn: Boolean, note: Int, track: Int) {
    for (c in noteCallback) {
        c.get()?.onNote(isNoteOn, note, track, "")
    }
}
