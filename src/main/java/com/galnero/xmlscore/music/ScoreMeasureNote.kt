/*
 * Serializable data class that pairs two integers, measure and note.
 */
package com.galnero.xmlscore.music

import kotlinx.serialization.Serializable

@Serializable
data class ScoreMeasureNote(
    val measure: Int,
    val note: Int
)
