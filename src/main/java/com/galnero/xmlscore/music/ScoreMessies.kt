/*
 * Decodes a JSON string into a list of ScoreMessy entries plus an msy_btn integer.
 */
package com.galnero.xmlscore.music

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class ScoreMessies(
    val messies: List<ScoreMessy>,
    val msy_btn: Int
) {
    companion object {
        fun load(jsonStr: String): ScoreMessies {
            // Unknown keys are skipped rather than rejected, but missing fields still throw.
            val json = Json { ignoreUnknownKeys = true }
            return json.decodeFromString(jsonStr)
        }
    }
}
