/*
 * Drives the app's launch path under Robolectric and checks the privacy-consent gate in front of
 * it. Each test starts from cleared config preferences and no remembered dialog. It launches
 * through the manifest's launcher intent, or builds MainActivity directly, and clicks a button on
 * the dialog PrivacyDialogManager holds. It then inspects the next started activity and
 * UMConfigure.initCount, which is never reset, so each test compares it with the value it read at
 * its start.
 */
package fennonex.ui.start

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.config.AppChannelStore
import com.galnero.xmlscore.view.renderToPng
import com.idlefish.flutterboost.containers.FlutterBoostActivity
import com.telnotra.rypeilian.ryActivity.MainActivity
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import privacy.PrivacyDialogManager
import res.R

/** The app's start as Android starts it: the manifest's launcher, the privacy consent, the SDKs, the Flutter main page. */
@RunWith(RobolectricTestRunner::class)
class StartActivityTest {
    /**
     * A getter, so every read asks Robolectric for the current test's application rather than
     * keeping one from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshInstall() {
        AppChannelStore.configPrefs.edit().clear().commit()
        // The dialog is a static field, so one left over from an earlier test would make the null
        // and isShowing checks below read stale state.
        PrivacyDialogManager.dialog = null
    }

    /**
     * Resolving the launcher intent through the package manager makes the test fail if the
     * manifest's launcher stops pointing at StartActivity; setup() then takes the activity through
     * create, start and resume.
     */
    private fun launch() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.let {
        assertEquals(StartActivity::class.java.name, it.component!!.className)
        Robolectric.buildActivity(StartActivity::class.java, it).setup()
    }

    /**
     * Needs a dialog to be held; with none, the !! throws before any click.
     */
    private fun click(id: Int) = PrivacyDialogManager.dialog!!.findViewById<Button>(id).performClick()

    /** The next activity that [from] started, if it is the Flutter main page. */
    private fun openedMainPage(from: Activity): Boolean {
        // Runs posted main-thread work first, so a start that the activity posted is already
        // recorded.
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric's nextStartedActivity takes the intent off its queue, so each started
        // activity is seen once; with nothing started the answer is false.
        val next = shadowOf(from).nextStartedActivity ?: return false
        // Both the container class and its url extra must match, so any other FlutterBoost page
        // does not count.
        return next.component!!.className == FlutterBoostActivity::class.java.name && next.getStringExtra("url") == "MainPage"
    }

    @Test
    fun consentStartsTheSdksOnceOpensTheMainPageAndIsKept() {
        val sdkStarts = UMConfigure.initCount
        val first = launch()
        assertTrue(PrivacyDialogManager.dialog!!.isShowing)
        assertFalse(openedMainPage(first.get()))

        click(R.id.agree_button)
        assertTrue(PrivacyDialogManager.isAgreed())
        assertNull(PrivacyDialogManager.dialog)
        assertTrue(openedMainPage(first.get()))
        // Once the main page has opened, the start activity is finishing by the time it resumes
        // again.
        first.pause().resume()
        assertTrue(first.get().isFinishing)

        // The agreement is kept, so this launch shows no dialog and goes straight to the main
        // page; over both launches the SDKs start once.
        val second = launch()
        assertNull(PrivacyDialogManager.dialog)
        assertTrue(openedMainPage(second.get()))
        second.pause().resume()
        assertTrue(second.get().isFinishing)
        assertEquals(sdkStarts + 1, UMConfigure.initCount)
    }

    @Test
    fun disagreeLeavesWithoutStartingAnything() {
        val sdkStarts = UMConfigure.initCount
        val start = launch()
        // Refusing finishes the activity with no agreement stored, no main page and no SDK start.
        click(R.id.disagree_button)
        assertTrue(start.get().isFinishing)
        assertFalse(PrivacyDialogManager.isAgreed())
        assertFalse(openedMainPage(start.get()))
        assertEquals(sdkStarts, UMConfigure.initCount)
    }

    @Test
    fun mainActivitysLaunchDialogStartProceedsAndWithConsentItIsSkipped() {
        val shown = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(PrivacyDialogManager.dialog!!.isShowing)
        // Collects the text of every TextView under v, depth first; views that are neither groups
        // nor TextViews add nothing.
        fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else listOfNotNull((v as? TextView)?.text?.toString())
        val dialog = PrivacyDialogManager.dialog!!.window!!.decorView
        renderToPng(dialog, "launch-dialog")
        val shownTexts = texts(dialog)
        // The collected texts are the failure message, so a miss shows what the dialog did hold.
        assertTrue(shownTexts.toString(), shownTexts.containsAll(listOf(R.string.feature_detail_title, R.string.feature_detail_subtitle,
            R.string.feature_detail_description).map { shown.getString(it) }))
        click(R.id.start_button)
        assertTrue(PrivacyDialogManager.isAgreed())
        assertTrue(openedMainPage(shown))

        // With the agreement now stored, a fresh MainActivity shows no dialog and opens the main
        // page directly.
        val skipped = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(PrivacyDialogManager.dialog)
        assertTrue(openedMainPage(skipped))
    }
}
