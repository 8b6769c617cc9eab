/*
 * Building a launcher parses the string at once and logs the parsed result under the
 * AiPageLauncher tag.
 */
package ai

import android.util.Log
import playjson.PlayJson

/**
 * Opens the AI page for a play_json. The app holds no AI page of its own, so the parsed play is
 * only logged.
 */
class AiPageLauncher(playJson: String) {
    init {
        Log.i("AiPageLauncher", "openAiPage play_json == ${PlayJson(playJson).parse()}")
    }
}
