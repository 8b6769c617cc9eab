/*
 * Decodes JSON whose stucked_chords array holds ScoreMeasureNote entries.
 */
package com.galnero.xmlscore.music

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class ScoreStuckedChords(
    val stucked_chords: List<ScoreMeasureNote>
) {
  companion object {
    fun load(jsonStr:String):ScoreStuckedChords {
      // Unknown keys are skipped rather than failing the decode.
      val json = Json { ignoreUnknownKeys = true }
      return json.decodeFromString(jsonStr)
    }
  }
}
