package renrevel.library.sheetplayer

import android.content.Context
import java.io.File

internal object ScoreFileManager {

    fun fetchFile(context: Context, url: String, callback: (File?) -> Unit) {
        // The cache name is the MD5 hex of the URL, so a given URL always maps to the same file
        // under filesDir/ccmz.
        val filePath = "ccmz/" + url.md5()
        val file = File(context.filesDir, filePath)
        if (file.exists()) {
            //File exist, directly return callback
            callback(file)
        } else {
            //File missing, start download
            val params = arrayOf(url, file.absolutePath)
            DownloadTask(callback).execute(*params)//call DownloadTask to download
        }
    }


}
