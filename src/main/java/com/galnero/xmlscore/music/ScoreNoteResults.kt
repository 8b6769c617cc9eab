/*
 * Decodes a JSON object whose "messy" array holds phrase spans, skipping keys the classes do not
 * declare.
 */
package com.galnero.xmlscore.music

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class ScoreNoteResults(
    val messy: List<ScoreNoteResultItem>
) {
    companion object {
        fun load(jsonStr: String): ScoreNoteResults {
            val json = Json { ignoreUnknownKeys = true }
            return json.decodeFromString(jsonStr)
        }
    }
}
