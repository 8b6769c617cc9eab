/*
 * Holds one note's pitch, velocity, measure, track, channel and timing.
 */
package renrevel.library.sheetplayer

data class NoteInfo(
    val index: Int,
    val note: Int,
    val velocity: Int,
    val measure: Int,
    val track: Int,
    val channel: Int,
    val tick: Int,
    val time: Int,
    val duration: Int
)
