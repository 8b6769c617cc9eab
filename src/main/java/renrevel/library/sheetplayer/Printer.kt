/*
 * Prints a WebView into a file by driving its PrintDocumentAdapter's layout and write phases
 * directly, with no print dialog. print opens the file and lays out with fixed attributes. The
 * layout callback then calls onLayoutSuccess, which writes the pages and reports to the stored
 * IPrintCallback. Both result callbacks are runtime proxies built by ProxyBuilder into
 * dexCacheFile, so a Printer must be constructed before either factory is used.
 */
package renrevel.library.sheetplayer

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.util.Log
import android.webkit.WebView
import java.io.File
import java.io.IOException
import java.lang.reflect.InvocationHandler
import com.android.dx.stock.ProxyBuilder

internal class Printer(context: Context) {
    companion object {
        /**
         * Shared by all instances: each constructor overwrites it, and both proxy factories
         * compile into it.
         */
        private var dexCacheFile: File? = null

        @SuppressLint("NewApi")
        @Throws(IOException::class)
        fun getWriteResultCallback(invocationHandler: InvocationHandler): PrintDocumentAdapter.WriteResultCallback {
            // The generated subclass routes every call on the callback to invocationHandler, and a
            // generation failure surfaces as IOException.
            val method=ProxyBuilder.forClass(PrintDocumentAdapter.WriteResultCallback::class.java).handler(
                invocationHandler
            ).dexCache(dexCacheFile).build()
            return method as PrintDocumentAdapter.WriteResultCallback
        }

        @SuppressLint("NewApi")
        @Throws(IOException::class)
        fun getLayoutResultCallback(invocationHandler: InvocationHandler): PrintDocumentAdapter.LayoutResultCallback {
            val method= ProxyBuilder.forClass(PrintDocumentAdapter.LayoutResultCallback::class.java).handler(
                invocationHandler
            ).dexCache(dexCacheFile).build()
            return method as PrintDocumentAdapter.LayoutResultCallback
        }
    }

    /**
     * The four fields below are set by print and read later by onLayoutSuccess, so a second print
     * before the first finishes replaces them.
     */
    private var printCallback: IPrintCallback? = null
    private var printAdapter: PrintDocumentAdapter? = null
    private var descriptor: ParcelFileDescriptor? = null
    private var ranges: Array<PageRange>? = null

    init {
        // Points dexmaker at the app cache directory for its generated files.
        System.setProperty("dexmaker.dexcache", context.cacheDir.path)
        dexCacheFile = context.getDir("dex", Context.MODE_PRIVATE)
        if (dexCacheFile == null || !dexCacheFile!!.exists()) {
            dexCacheFile?.mkdir()
        }
    }

    @SuppressLint("NewApi")
    @Throws(IOException::class)
    private fun onLayoutSuccess() {
        // Only onWriteFinished counts as success; any other call on the proxy, such as
        // onWriteFailed or onWriteCancelled, reports failure.
        val writeResultCallback =
            getWriteResultCallback(InvocationHandler { proxy, method, args ->
                if (method.name == "onWriteFinished") {
                    Log.e("onLayoutSuccess", "onLayoutSuccess")
                    printCallback?.onSuccess()
                } else {
                    Log.e("onLayoutFailure", "onLayoutFailure")
                    printCallback?.onFailure()
                }
                null
            }
            )
        // An IllegalStateException from onWrite is only printed, so printCallback then receives
        // neither result.
        try {
            printAdapter?.onWrite(
                ranges, descriptor, CancellationSignal(), writeResultCallback
            )
        } catch (ex: IllegalStateException) {
            ex.printStackTrace()
        }

    }

    @SuppressLint("NewApi")
    internal fun print(webView: WebView, file: File, callback: IPrintCallback) {
        printCallback = callback
        val dexDir = File(webView.context.cacheDir, "dex")
        if (!dexDir.exists()) {
            dexDir.mkdir()
        }
        try {
            // Deleting and recreating leaves an empty file for the adapter to write into.
            if (file.exists()) {
                file.delete()
            }
            file.createNewFile()
            descriptor =
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
            // The same object serves as both old and new attributes: A4 media, 72 by 72
            // resolution, colour, no margins.
            val printArrt: PrintAttributes =
                PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(
                        PrintAttributes.Resolution(
                            "id",
                            "print", 72, 72
                        )
                    )
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
            ranges = arrayOf(PageRange.ALL_PAGES)
            printAdapter = webView.createPrintDocumentAdapter(file.name)
            // onStart comes before onLayout, matching the adapter's call order, and onLayout
            // answers through the proxy below.
            printAdapter?.onStart()
            printAdapter?.onLayout(printArrt, printArrt, CancellationSignal(),
                getLayoutResultCallback(InvocationHandler { proxy, method, args ->
                    if (method.name == "onLayoutFinished") {
                        onLayoutSuccess()
                    } else if (method.name == "onLayoutFailed" || method.name == "onLayoutCancelled") {
                        printCallback?.onFailure()
                    }
                    null
                }
                ), Bundle())
        } catch (ex: IOException) {
            ex.printStackTrace()
            callback.onFailure()
        }
    }
}
