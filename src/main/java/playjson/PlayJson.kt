/*
 * Parses the stored text anew on each call; invalid text throws JSONException.
 */
package playjson

import org.json.JSONObject

/**
 * The play_json that the Flutter side sends with openAiPage: a JSON object that describes what
 * the AI page plays.
 */
class PlayJson(private val json: String) {
    fun parse(): JSONObject = JSONObject(json)
}
