/*
 * Builds HTML strings for a WebView and configures the WebView, sending page downloads to the
 * Android DownloadManager. The tag builders feed createHtmlData, which wraps a body fragment with
 * stylesheet links, a header-hiding style and script tags. htmlWebViewInit sets up a WebView and
 * forwards page download requests to a DownloadFromHtmlListener. A listener can then pass those
 * values to startDownloadFromHtml, which queues the file in the app's external downloads folder.
 */
package renrevel.library.sheetplayer

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Environment
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File

object WebUtils {
    val ENCODING = "utf-8"
    /**
     * The single %s is replaced by the URL exactly as given, with no escaping.
     */
    private val NEEDED_FORMAT_CSS_TAG = "<link rel=\"stylesheet\" type=\"text/css\" href=\"%s\"/>"
    private val NEEDED_FORMAT_JS_TAG = "<script src=\"%s\"></script>"
    private val HIDE_HEADER_STYLE = "<style>div.headline{display:none;}</style>"

    /**
     * create css tag
     *
     * @param url css tag url
     * @return css tag
     */
    fun createCssTag(url: String): String {
        return String.format(NEEDED_FORMAT_CSS_TAG, url)
    }

    /**
     * create js tag
     *
     * @param url js tag url
     * @return js tag
     */
    fun createJsTag(url: String): String {
        return String.format(NEEDED_FORMAT_JS_TAG, url)
    }

    /**
     * create css tag list
     *
     * @param urls css tag urls
     * @return css tags
     */
    fun createCssTag(urls: List<String>): String {
        // An empty list yields an empty string, so no tags are added.
        val sb = StringBuilder()
        for (url in urls) {
            sb.append(createCssTag(url))
        }
        return sb.toString()
    }

    /**
     * create js tag list
     *
     * @param urls js tag list
     * @return js tag
     */
    fun createJsTag(urls: List<String>): String {
        val sb = StringBuilder()
        for (url in urls) {
            sb.append(createJsTag(url))
        }
        return sb.toString()
    }

    /**
     * create html data
     *
     * @param html html source
     * @param cssList css tag url list
     * @param jsList js tag url list
     * @return correct html data
     */
    fun createHtmlData(html: String, cssList: List<String>, jsList: List<String>): String {
        val css = createCssTag(cssList)
        val js = createJsTag(jsList)
        // Styles and the header-hiding rule come before the body so they apply as it renders, and
        // scripts go after it so they run once the content above them is parsed.
        return css + HIDE_HEADER_STYLE + html + js
    }

    /**
     * web view init
     *
     * @param webView     the webView
     * @param listener    receives download requests from the page
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun htmlWebViewInit(webView: WebView, listener: DownloadFromHtmlListener?) {
        val settings = webView.settings
        val userAgent = settings.userAgentString
        settings.blockNetworkImage = false
        settings.setAppCacheEnabled(true)
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        // The default user agent read above is kept and a space-separated token is appended; each
        // call appends to whatever string is current.
        settings.userAgentString = userAgent + " " + "ccpiano-android"
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.javaScriptEnabled = true

        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.loadWithOverviewMode = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        settings.setAllowFileAccess(true)

        settings.setPluginState(WebSettings.PluginState.ON)
        settings.allowFileAccessFromFileURLs = true
        settings.setSupportZoom(true)
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.loadsImagesAutomatically = true
        // https://页面只加载http://的图片等被动内容，不加载脚本和样式
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Remote inspection of page contents is switched on only when the app is built debuggable.
        if (webView.context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        // Returning false leaves the long click unconsumed, so the WebView's own handling still
        // runs.
        webView.setOnLongClickListener { false }
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false

        // Only the URL, content disposition and MIME type are passed on; with a null listener,
        // download requests are dropped.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            listener?.checkDownload(url, contentDisposition, mimetype)
        }
    }

    /**
     * Returning false lets the WebView load every URL itself instead of handing it to another app.
     */
    private class BaseWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return false
        }
    }

    /**
     * 为文件构建DownloadManager下载请求
     */
    fun startDownloadFromHtml(context: Context, url: String, contentDisposition: String, mimeType: String) {
        val request = DownloadManager.Request(Uri.parse(url))
        request.allowScanningByMediaScanner()
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setAllowedOverMetered(true)
        request.setVisibleInDownloadsUi(true)
        request.setAllowedOverRoaming(true)
        // Wi-Fi is the only allowed network type, so the download waits until Wi-Fi is available
        // even though metered and roaming are permitted.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)

        // The name comes from the Content-Disposition header if present, otherwise from the URL
        // path, for example a path ending in score.pdf gives score.pdf.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        // Files go to the app-specific external downloads directory.
        request.setDestinationUri(Uri.fromFile(File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)))
        request.setMimeType(mimeType)
        // apk文件使用安装包的mime类型
        if (fileName.endsWith(".apk", ignoreCase = true)) {
            request.setMimeType("application/vnd.android.package-archive")
        }
        (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
    }

    /**
     * The implementer decides whether a page download request goes ahead, for example by calling
     * startDownloadFromHtml.
     */
    interface DownloadFromHtmlListener {
        fun checkDownload(url: String, contentDisposition: String, mimetype: String)
    }
}
