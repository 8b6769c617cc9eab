/*
 * Serializable record of a clef string, its staff number and x position.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
data class MeasureClef(
    val staff: Int = 0,
    val clef: String = "",
    val x: Double = 0.0,
)
