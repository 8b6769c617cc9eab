package com.galnero.xmlscore.model

import com.galnero.xmlscore.music.ClefType
import kotlinx.serialization.Serializable

/// Clef on a staff at a horizontal position.
@Serializable
data class MusCLef(
    val staff: Int = 0,
    val clef: ClefType = ClefType.Treble,
    var x: Double = 0.0,
) {
    /// Initial x, kept when x is changed later.
    val origX: Double = x
}
