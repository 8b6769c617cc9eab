/*
 * Downloads a URL into a local file on an AsyncTask worker, then passes the file, or null, to a
 * callback on the main thread. params[0] is the URL and must start with http; params[1] is the
 * target path. Bytes go first to a .tmp sibling through DownloadUtils.downloadSync, which stops
 * once the task is cancelled.
 */
package renrevel.library.sheetplayer

import android.os.AsyncTask
import android.util.Log
import java.io.File

class DownloadTask(
    private var callback: ((File?) -> Unit)?
) : AsyncTask<String, Int, File?>() {
    override fun doInBackground(vararg params: String): File? {
        val url = params.getOrNull(0)
        if(url == null) {
            return null
        }
        if(!url.startsWith("http")) {
            Log.e("DownloadTask", "download error(url should start with http): $url")
            return null
        }
        val to = params.getOrNull(1)
        if(to == null) {
            return null
        }
        // The target path is deleted and replaced only after a successful download, so a failure
        // leaves any existing file in place.
        val tmp = File("$to.tmp")
        tmp.parentFile?.mkdirs()

        Log.d("DownloadTask", "download start:$url")
        val result = DownloadUtils.downloadSync(url, tmp,
            { isCancelled })
        Log.d("DownloadTask", "download result:$result")
        if(!result) return null

        // rename 'tmp' to 'to'
        try {
            File(to).delete()
            tmp.renameTo(File(to))
        } catch (e: Exception) {
        }

        val file = File(to)
        return file
    }

    override fun onPostExecute(result: File?) {
        callback?.invoke(result)
        // The reference is cleared after the first call, so the callback fires at most once.
        callback = null;
    }
}
