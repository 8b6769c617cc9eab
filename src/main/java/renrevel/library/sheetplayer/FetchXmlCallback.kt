/*
 * Logs the fetched file's path, then parses a non-null file with readXml; a null file never
 * reaches callback.
 */
package renrevel.library.sheetplayer

import android.util.Log
import java.io.File

class FetchXmlCallback(private val callback: (String?) -> Unit) : ((File?) -> Unit) {
    override fun invoke(p1: File?) {
        Log.d("SheetPlayer", "fetchXML result:${p1?.absolutePath}")
        p1?.let { file ->
            readXml(file, callback)
        }
    }
}
