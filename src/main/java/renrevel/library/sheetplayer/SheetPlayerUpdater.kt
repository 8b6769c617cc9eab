/*
 * Keeps the sheetplayer resource bundle current. Its version is read from a config.json with a
 * "version" field, either bundled in assets or unpacked under filesDir, and the larger of the two
 * counts. checkUpdate fetches a remote JSON with "version" and "url". When the remote number is
 * higher and no update is in progress, it starts an UpdateRunnable thread. That thread downloads
 * the zip into cacheDir, unpacks it beside the download and moves the result to
 * filesDir/sheetplayer, after which serverPath points loaders at the local copy instead of the
 * asset folder. The threadRunning flag is shared between the callback and the thread so that only
 * one update runs at a time.
 */
package renrevel.library.sheetplayer

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

internal object SheetPlayerUpdater {
    /**
     * Endpoint queried by checkUpdate; the JSON it returns is expected to carry an integer
     * "version" and a string "url" for the zip.
     */
    private const val defaultUpdateUrl: String =
        "https://updates.example/h5/sheetplayer/updateV2.json"

    /**
     * if on update thread is running
     */
    private var threadRunning = false;

    /**
     * get the asset sdk version
     */
    private fun assetVersion(context: Context): Int {
        // A missing asset, like an unreadable or malformed one below, counts as version 0, so a
        // bundle with no config never wins in version() or serverPath().
        val input = try {
            context.resources.assets.open("sheetplayer/config.json")
        } catch (e: Exception) {
            // asset not exist
            return 0
        }
        try {
            return input.use {
                versionOf(it)
            }
        } catch (e: Exception) {
            return 0
        }
    }

    /**
     * get local sdk version
     */
    private fun localVersion(context: Context): Int {
        // Opening fails when no update has been unpacked yet, giving 0, so any bundled asset with
        // a positive version takes precedence.
        val input = try {
            FileInputStream(File(context.filesDir, "sheetplayer/config.json"))
        } catch (e: Exception) {
            // local file not exist
            return 0
        }
        try {
            return input.use {
                versionOf(it)
            }
        } catch (e: Exception) {
            return 0
        }
    }

    /**
     * get the sdk version from InputStream(from where is not be considering)
     */
    private fun versionOf(it: InputStream): Int {
        try {
            // Reads the whole stream and decodes it with the platform default charset; optInt
            // yields 0 when "version" is absent or not numeric, so 0 means both "no version" and
            // "parse error".
            val jsonString = String(it.readBytes())
            val jsonObject = JSONObject(jsonString)
            return jsonObject.optInt("version")
        } catch (e: Exception) {
            // print some error
            e.printStackTrace()
            return 0;
        }
    }

    /**
     * Get the lasted sdk version , the maxim version of the asset and local
     */
    internal fun version(context: Context): Int {
        // Example: asset 3 and local 5 give 5; with no local copy yet, local reads 0 and the asset
        // version stands.
        return max(assetVersion(context), localVersion(context))
    }

    /**
     * Check the user's sdk version
     * If local version < remote version , we should start update process , update to the lasted version let the user use
     */
    fun checkUpdate(context: Context) {
        // Sound font checking runs on the IO dispatcher independently of the version check and is
        // not awaited.
        GlobalScope.launch(Dispatchers.IO) {
            // check sound font files
            SheetPlayer.checkSoundFontFiles(context)
        }
        // A new client is built per call; enqueue returns at once and the callbacks run on
        // OkHttp's worker threads, so checkUpdate never blocks its caller.
        val client = OkHttpClient.Builder()
            .build()
        val request = Request.Builder()
            .url(defaultUpdateUrl)
            .get()
            .build()
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            // Network failures are dropped without retry; only a later checkUpdate call tries
            // again.
            override fun onFailure(call: Call, e: IOException) {

            }

            override fun onResponse(call: Call, response: Response) {
                // An empty body ends the check; a body that is not JSON leaves jsonObj null, so
                // remoteVersion becomes 0 and the test below returns.
                val jsonString = response.body?.string() ?: return
                val jsonObj: JSONObject? = try {
                    JSONObject(jsonString)
                } catch (e: Exception) {
                    null
                }
                val remoteVersion = jsonObj?.optInt("version") ?: 0
                // optString gives an empty string rather than null when "url" is missing, which
                // the isBlank test below catches.
                val url = jsonObj?.optString("url") ?: null
                val localVersion = version(context.applicationContext)
                Log.d(
                    "SheetPlayerUpdater",
                    "local version=${localVersion},remote version=${remoteVersion}"
                )
                // Example: local 5 and remote 5 stops here, while remote 6 with a non-blank url
                // proceeds; threadRunning keeps a second response from starting another download
                // during one in progress.
                if (remoteVersion <= localVersion || url == null || url.isBlank() || threadRunning) {
                    return
                }
                // The flag is set before the thread starts and is cleared on the last line of
                // UpdateRunnable.run.
                UpdateRunnable(context.applicationContext, url!!).run {
                    threadRunning = true
                    Thread(this).start()
                }
            }

        })
    }

    /**
     * Give the resource path.
     *  -- local : downloaded files, if newer than the assets
     *  -- else : android asset
     *
     */
    internal fun serverPath(context: Context): String {
        var rootServerUrl: String
        // Strictly greater: when both copies carry the same version, the bundled asset is served.
        if (localVersion(context) > assetVersion(context)) {
            // load from local file
            rootServerUrl = File(context.filesDir, "sheetplayer").absolutePath
        } else {
            // load from mobile asset
            rootServerUrl = "/android_asset/sheetplayer"
        }
        return rootServerUrl
    }

    /**
     * Unzip the zip file
     */
    private fun unzip(file: File, outputFile: File): Boolean {
        try {
            val zipInputStream =
                ZipInputStream(BufferedInputStream(FileInputStream(file.absolutePath)))
            zipInputStream.use { zis ->
                val buffer = ByteArray(1024)
                var entry = zis.nextEntry
                while (entry != null) {
                    val fileEntry = File(outputFile, entry.name)
                    // Each entry's canonical path must equal the output directory or lie under it
                    // followed by a separator; a name resolving outside it, such as one with ../,
                    // throws, and the catch turns that into false.
                    val fileEntryCanonicalPath: String = fileEntry.canonicalPath
                    val destCanonicalPath: String = outputFile.canonicalPath
                    if (fileEntryCanonicalPath != destCanonicalPath &&
                        !fileEntryCanonicalPath.startsWith(destCanonicalPath + File.separator)
                    ) {
                        throw SecurityException("Zip Path Traversal Vulnerability!")
                    }
                    // Directory entries are created explicitly; a file entry needs its parent
                    // directory to exist already, otherwise FileOutputStream throws and the whole
                    // unzip returns false.
                    if (entry.isDirectory) {
                        fileEntry.mkdirs()
                    } else {
                        FileOutputStream(fileEntry).use { output ->
                            while (true) {
                                // Copies in 1024-byte chunks until read returns -1, which
                                // ZipInputStream reports at the end of the current entry, not of
                                // the whole archive.
                                val lenght = zis.read(buffer)
                                if (lenght == -1) {
                                    break
                                }
                                output.write(buffer, 0, lenght)
                            }
                        }
                        zis.closeEntry()
                    }
                    entry = zis.nextEntry
                }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure, including one after some entries were written, yields false so the
            // caller keeps the current files.
            return false
        }
    }

    /**
     * Runs on its own thread started by checkUpdate, holding the application context and the zip
     * url from the remote JSON.
     */
    private class UpdateRunnable(val context: Context, val link: String) : Runnable {
        override fun run() {
            val urlLink = Uri.parse(link)
            // The archive name comes from the last url path segment, e.g. .../bundle.zip gives
            // bundle.zip, falling back to tmp.zip.
            val name = try {
                urlLink.lastPathSegment ?: "tmp.zip"
            } catch (e: Exception) {
                "tmp.zip"
            }
            val toFile = File(context.cacheDir, "Downloads/${name}")
            toFile.parentFile?.mkdirs()
            if (DownloadUtils.downloadSync(link, toFile)) {
                // The unpack directory is the download name minus its extension, e.g.
                // Downloads/bundle for Downloads/bundle.zip; leftovers from an earlier attempt are
                // cleared first.
                val unzipFile = File(context.cacheDir, "Downloads/${toFile.nameWithoutExtension}")
                if (unzipFile.exists()) {
                    unzipFile.deleteRecursively()
                }
                unzipFile.mkdirs()
                if (unzip(toFile, unzipFile)) {
                    val sheetPlayerDir = File(context.filesDir, "sheetplayer")
                    // The old copy is removed first so renameTo can move the unpacked directory
                    // into its place; from then on localVersion reads the new config.json.
                    sheetPlayerDir.deleteRecursively() // delete the existing dir
                    unzipFile.renameTo(sheetPlayerDir)
                }
            }
            // Reached on every normal return from run, letting a later checkUpdate start another
            // update.
            threadRunning = false
        }
    }
}
