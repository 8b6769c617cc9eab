/*
 * Holds one playback position, with measure, note, progress and triggering events.
 */
package com.galnero.xmlscore.midi

data class PlayCursor(
    val tick: Int,
    val mm: Int,
    val mmListIdx: Int,
    val nn: Int,
    val percent: Double,
    val mmPercent: Double,
    val duration: Int,
    val curEvents: MutableList<MidiEvent>?,
)
