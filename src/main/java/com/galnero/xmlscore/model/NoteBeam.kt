package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

/**
 * Beam state of a note.
 *
 * - [x2]/[n2]/[staff2]/[up2] are optional and stay `null` when not set.
 */
@Serializable
data class NoteBeam(
    var y1: Double = 0.0,
    var y2: Double = 0.0,
    val i: Int = 0,
    val x2: Double? = null,
    val n2: Int? = null,
    val staff2: Int? = null,
    val up2: Boolean? = null
)
