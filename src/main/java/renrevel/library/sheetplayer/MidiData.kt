/*
 * Pairs the note list with an integer duration as a value type.
 */
package renrevel.library.sheetplayer

data class MidiData(val notes: List<NoteInfo>, val duration: Int)
