/*
 * Fetches a URL with a fresh OkHttpClient on each call and streams the response body into a file
 * in 1024-byte chunks. cancelCheck is polled before each chunk is written and once more after the
 * loop. A cancel therefore stops writing and makes the result false. The file is opened only after
 * a successful response that has a body.
 */
package renrevel.library.sheetplayer

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

object DownloadUtils {
    /**
     * Blocks, so call it off the main thread. It returns false on IOException, on an HTTP error,
     * on a missing body or on cancellation.
     */
    fun downloadSync(url:String,file:File,cancelCheck:(() -> Boolean)?=null): Boolean {
        try {
            val client: OkHttpClient = OkHttpClient.Builder()
                .build()
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            val call = client.newCall(request)
            val response = call.execute()
            if (!response.isSuccessful) return false
            val stream = response.body?.byteStream() ?: return false
            response.body!!.contentLength()
            val fos = FileOutputStream(file)
            val buf = ByteArray(1024)
            var ch = -1
            while (stream.read(buf).also { ch = it } != -1) {
                // Breaking here leaves the file holding only the chunks written so far.
                if(cancelCheck?.invoke() == true) break
                fos.write(buf, 0, ch)
            }
            fos.flush()
            stream.close()
            fos.close()

            // This second check also reports failure when the cancel arrives after the last read.
            if(cancelCheck?.invoke() == true) return false
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }
}
