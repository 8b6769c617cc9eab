/*
 * A serializable record of one note's staff position, pitch spelling and optional drawing details,
 * with a helper measuring how far its octave lies below 4.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
data class NoteElem(
    var line: Int = 0,
    var step: Int = 0,
    var octave: Int = 0,
    var alter: Int? = null,
    var id: String? = null,
    val staff: Int? = null,
    val x: Double? = null,
    val head: String? = null,
    val headtext: String? = null,
    val cue: Boolean? = null,
    val dotx: Double? = null,
    val doty: Double? = null,
    val pairs: List<NotePair>? = null,
    val tied: String? = null,
    var acc: NoteAccidental? = null,
    val parentheses: Boolean? = null,
    val enclosure: String? = null,
    val hand: Int? = null
) {
    // The id the note was created with; kept when id is changed later.
    val origId: String? = id

    /**
     * Counts octaves below 4: octave 2 gives 2, while octave 4 or higher gives 0.
     */
    fun belowDots(): Int = if (octave < 4) 4 - octave else 0
}
