/*
 * Reads an XML file natively, then posts the resulting error text, or null, to callback on the
 * main thread.
 */
package renrevel.library.sheetplayer

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun readXml(xmlFile: File, callback: (String?) -> Unit) {
    var error: String?
    SheetPlayer.INativePlayer.instance().nativeReadXml(xmlFile.absolutePath).let { xmlPointer ->
        error = xmlPointer?.getString(0)
        // Freed only after getString has copied its text.
        SheetPlayer.INativePlayer.instance().nativeReleaseXml(xmlPointer)
    }
    GlobalScope.launch(Dispatchers.Main) {
        callback.invoke(error)
    }

}
