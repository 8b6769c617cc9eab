/*
 * Serializable record of one phrase span; updatePhrases reads index 0 as measure and 1 as note.
 */
package com.galnero.xmlscore.music

import kotlinx.serialization.Serializable

@Serializable
data class ScoreNoteResultItem(
    val start: List<Int>,
    val end: List<Int>,
    val show_messy_desc: Int
)
