package ai

import android.util.Log
import org.json.JSONObject
import playjson.PlayJson

/**
 * Opens the AI page for a play_json. The app holds no AI page of its own, so the parsed play is
 * only kept and logged.
 */
class AiPageLauncher(playJson: String) {
    val play: JSONObject = PlayJson(playJson).parse()

    init {
        Log.i("AiPageLauncher", "openAiPage play_json == $play")
    }
}
