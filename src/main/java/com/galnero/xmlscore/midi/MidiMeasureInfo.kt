/*
 * Describes one measure's MIDI timing as a serializable record of measure number, duration and
 * per-note ticks.
 */
package com.galnero.xmlscore.midi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing tick key decodes as 0, since tick has a default.
 */
@Serializable
data class MidiMeasureInfo(
    @SerialName("measure")
    val measure: Int,
    @SerialName("duration")
    val duration: Int,
    @SerialName("note_ticks")
    val note_ticks: List<Int>,
) {
    /** Optional serialized tick, outside equals/hashCode/copy/toString. */
    var tick: Int = 0
}
