/*
 * Hosts a web page in a screen with a toolbar and picks the URL from the launching intent, sending
 * most loads through UrlMapper. onCreate inflates a translucent or regular layout, wires the
 * toolbar, progress bar and title to a WebChromeClient, then calls handleIntent; onNewIntent calls
 * handleIntent again for later intents. handleIntent also sets vtype, which decides whether the
 * toolbar's back button steps through web history and whether page titles reach the toolbar. Pause
 * and resume are forwarded to the WebView, and onDestroy detaches and destroys it and clears
 * UrlMapper.
 */
package com.telnotra.rypeilian.ryActivity.webview

import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import base.BaseActivity
import common.StatusBarHelper
import common.ToolbarHelper
import common.Tracer
import common.UrlMapper
import res.FeatureDetailLayouts
import res.ViewIds

open class WebActivity() : BaseActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var webView: WebView
    private lateinit var actionbarTitle: AppCompatTextView
    private lateinit var progressBar: ProgressBar
    // 固定 variant=1
    private val variant: Int = 1

    private val jsInterfaceName = "android"

    private var vtype: String? = null
    private var savedFlag: Boolean? = null

    /**
     * Reads VIEW intents by URI scheme and other intents by the "url" extra, and subclasses may
     * override it. For the custom scheme, a non-empty url query parameter is loaded instead of the
     * full URI. Every VIEW intent resets vtype from the URI query, or to "" when absent or when
     * the data is null. Extra-based intents only set vtype on a match and otherwise leave any
     * earlier value.
     */
    protected open fun handleIntent(intent: Intent) {
        Tracer.log(this, "handleIntent")
        val action = intent.action
        val data = intent.data
        if (Intent.ACTION_VIEW == action) {
            when (data?.scheme) {
                "http", "https" -> {
                    loadUrlSafely(data.toString())
                }
                "ccpiano" -> {
                    val url = data.getQueryParameter("url").orEmpty()
                    if (!TextUtils.isEmpty(url)) {
                        val suffix = ""
                        loadUrlSafely(url, suffix)
                    } else {
                        loadUrlSafely(data.toString())
                    }
                }
            }
            vtype = data?.getQueryParameter("vtype") ?: ""
        } else {
            val url = intent.getStringExtra("url").orEmpty()
            if (!TextUtils.isEmpty(url)) {
                // 识别 course_packet
                val split = url.split("vtype")
                if (split.size >= 2 && split[1].contains("course_packet")) {
                    vtype = "course_packet"
                }
                // With a non-empty "postData" extra and a matching https URL, the body is sent as
                // a UTF-8 POST without passing through UrlMapper.
                if (url.startsWith("https") && url.contains("support.qq.com/product") && !intent.getStringExtra("postData").isNullOrEmpty()) {
                    vtype = "ANDROID_GUIDE"
                    webView.postUrl(url, (intent.getStringExtra("postData") ?: "").toByteArray(Charsets.UTF_8))
                } else {
                    loadUrlSafely(url)
                }
            } else {
                loadUrlSafely(url)
            }
        }
    }

    /**
     * The extra is appended only when it is non-empty. A null mapping loads nothing, and any
     * exception falls back to a blank page.
     */
    private fun loadUrlSafely(rawUrl: String, extra: String? = null) {
        try {
            val mapped = UrlMapper.instance.resolve(rawUrl)
            if (mapped != null) {
                val final = if (!TextUtils.isEmpty(extra)) "$mapped$extra" else mapped
                webView.loadUrl(final)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            webView.loadUrl("about:blank")
        }
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection. A missing method or
     * a failing call is only printed.
     */
    private fun invokeWebViewMethod(name: String) {
        val target = webView
        try {
            WebView::class.java.getMethod(name).invoke(target)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hook that runs each time progress reaches 100, so it can fire more than once per load. It
     * does nothing here.
     */
    open fun onPageLoaded() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent.data
        // A query parameter wins over the extra. A present parameter other than "true" (any case)
        // gives false rather than falling back to the extra.
        val translucent = data?.getQueryParameter("translucentStatusBar")?.toBoolean()
            ?: intent.getBooleanExtra("translucentStatusBar", false)
        if (translucent) {
            setContentView(FeatureDetailLayouts.translucent)
            StatusBarHelper.setTranslucent(this, false)
        } else {
            setContentView(FeatureDetailLayouts.regular)
        }
        toolbar = findViewById(ViewIds.toolbar)
        webView = findViewById(ViewIds.webView)
        actionbarTitle = findViewById(ViewIds.actionbarTitle)
        progressBar = findViewById(ViewIds.progress)
        ToolbarHelper.setup(this, toolbar)

        val keepScreenOn = data?.getQueryParameter("keepScreenOn")?.toBoolean()
            ?: intent.getBooleanExtra("keepScreenOn", false)
        if (keepScreenOn) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Steps back through web history only for the two vtype values and only while history
        // exists; otherwise the page closes.
        toolbar.setNavigationOnClickListener {
            if (!TextUtils.isEmpty(vtype) && webView.canGoBack()) {
                // Only these page types navigate back inside the web history
                if (vtype == "course_packet" || vtype == "ANDROID_GUIDE") {
                    webView.goBack()
                    return@setNavigationOnClickListener
                }
            }
            closePage()
        }
        webView.requestFocus()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView) { closePage() }
            // Confirms the alert at once and returns true, so no dialog is shown.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                result?.confirm()
                return true
            }
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100) { progressBar.visibility = View.GONE; onPageLoaded() }
                else { progressBar.visibility = View.VISIBLE; progressBar.progress = newProgress }
            }
            override fun onReceivedTitle(view: WebView, title: String) {
                // course_packet pages keep their toolbar title, and translucent layouts never show
                // a page title.
                if (!TextUtils.isEmpty(vtype) && vtype == "course_packet") return
                if (!translucent && title.isNotBlank()) actionbarTitle.text = title
            }
        }
        handleIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result for this request code closes the page with RESULT_OK, whatever resultCode was
        // returned.
        if (requestCode == 9999) {
            setResult(RESULT_OK)
            closePage()
        }
    }

    override fun onBackPressed() {
        // System back steps through web history regardless of vtype before leaving the screen.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onPause() { super.onPause(); invokeWebViewMethod("onPause") }
    override fun onResume() { super.onResume(); invokeWebViewMethod("onResume") }

    override fun onDestroy() {
        super.onDestroy()
        // The interface is removed and the WebView is detached from its parent before destroy. The
        // shared UrlMapper is cleared last, and any teardown error is printed and the remaining
        // steps are skipped.
        try {
            val parent = webView.parent
            webView.removeJavascriptInterface(jsInterfaceName)
            (parent as? ViewGroup)?.removeView(webView)
            webView.removeAllViews()
            webView.clearHistory()
            webView.destroy()
            UrlMapper.instance.clear()
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * setIntent makes later reads of intent return the new one, and its URL loads in the same
     * WebView.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); handleIntent(intent) }

    /**
     * Reads a nullable Boolean and then a string, in that order, into savedFlag and vtype.
     */
    constructor(parcel: Parcel) : this() {
        savedFlag = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        vtype = parcel.readString()
    }

    companion object CREATOR : Parcelable.Creator<WebActivity> {
        override fun createFromParcel(parcel: Parcel): WebActivity = WebActivity(parcel)
        override fun newArray(size: Int): Array<WebActivity?> = arrayOfNulls(size)
    }
}
