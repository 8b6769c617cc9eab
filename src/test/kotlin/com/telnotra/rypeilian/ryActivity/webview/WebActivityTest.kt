/*
 * Opens WebActivity with various intents and reads what its WebView loaded. Other tests cover how
 * the toolbar's back icon acts for each page type, how request code 9999 finishes the activity,
 * and what DownloadManager request WebUtils builds. The WebView and toolbar are found by ids from
 * ViewIds, and the back icon is the toolbar's first ImageButton child.
 */
package com.telnotra.rypeilian.ryActivity.webview

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import renrevel.library.sheetplayer.WebUtils
import res.ViewIds
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    /**
     * Creates, starts and resumes the activity with the given intent, then returns it.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()

    /**
     * Last URL the shadow WebView recorded as loaded; null when none was.
     */
    private fun loaded(activity: Activity) = shadowOf(activity.findViewById<WebView>(ViewIds.webView)).lastLoadedUrl

    @Test
    fun loadsTheUrlExtraAndEachViewForm() {
        assertEquals("https://example.com/a", loaded(open(Intent().putExtra("url", "https://example.com/a"))))
        // A VIEW intent with a web URI loads it whole. The app-scheme form loads its decoded url
        // parameter when there is one, and otherwise the scheme URI itself.
        val view = { uri: String -> Intent(Intent.ACTION_VIEW, Uri.parse(uri)) }
        assertEquals("https://example.com/page/b?x=1", loaded(open(view("https://example.com/page/b?x=1"))))
        assertEquals("https://example.com/c", loaded(open(view("ccpiano://web?url=https%3A%2F%2Fexample.com%2Fc"))))
        assertEquals("ccpiano://web?vtype=x", loaded(open(view("ccpiano://web?vtype=x"))))
        // With neither a url extra nor intent data, nothing is loaded.
        assertNull(loaded(open(Intent())))
    }

    @Test
    fun postDataPageGoesBackInItsHistoryAndAPlainPageCloses() {
        // With postData present, no URL is recorded as loaded.
        val guide = open(Intent().putExtra("url", "https://support.qq.com/product/1").putExtra("postData", "a=1"))
        val webView = guide.findViewById<WebView>(ViewIds.webView)
        assertNull(shadowOf(webView).lastLoadedUrl)
        // When the WebView reports history, the back icon goes back once and leaves the activity
        // open.
        shadowOf(webView).setCanGoBack(true)
        guide.findViewById<android.widget.Toolbar>(ViewIds.toolbar).navigationIconView().performClick()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(guide.isFinishing)

        val plain = open(Intent().putExtra("url", "https://example.com/a"))
        plain.findViewById<android.widget.Toolbar>(ViewIds.toolbar).navigationIconView().performClick()
        assertTrue(plain.isFinishing)

        // another page type closes too, even with a history to go back in
        val other = open(Intent(Intent.ACTION_VIEW, Uri.parse("ccpiano://web?vtype=x")))
        shadowOf(other.findViewById<WebView>(ViewIds.webView)).setCanGoBack(true)
        other.findViewById<android.widget.Toolbar>(ViewIds.toolbar).navigationIconView().performClick()
        assertTrue(other.isFinishing)
    }

    @Test
    fun request9999FinishesWithResultOk() {
        val activity = open(Intent().putExtra("url", "https://example.com"))
        // A result for request 9999, even a cancel, finishes the activity with RESULT_OK.
        shadowOf(activity).callOnActivityResult(9999, Activity.RESULT_CANCELED, null)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aDownloadFromAPageIsEnqueuedAsBuilt() {
        val app = RuntimeEnvironment.getApplication()
        // Downloads straight from the helper, with an empty second argument; the saved file name
        // comes from the URL's last path segment.
        WebUtils.startDownloadFromHtml(app, "https://example.com/files/song.pdf", "", "application/pdf")
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        // The destination is the app's external Downloads directory joined with that name.
        assertEquals(File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "song.pdf").path, request.destination.path)
        assertEquals("application/pdf", request.mimeType)
    }

    /**
     * first throws if the toolbar has no ImageButton child.
     */
    private fun android.widget.Toolbar.navigationIconView(): android.view.View =
        (0 until childCount).map { getChildAt(it) }.first { it is android.widget.ImageButton }
}
