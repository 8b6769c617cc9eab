/*
 * start() launches the launcher activity as step 0, then hands each kept line of the example file
 * to step(). A step either taps a view or calls invokeFromDart on the object from
 * dc.b_2.f().d().l(). settle() then drains the main looper and builds any activity that was
 * started. The activities list is the back stack that top() and click() read, and sentSeen tracks
 * how much of the sent list has already been printed.
 */
package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start command (README): starts the app from the manifest's launcher as Android would, then plays
 * the Dart side from an example file, one step a line:
 *   CHANNEL METHOD [JSON arguments]   a method call from Dart on that channel
 *   click ID                          a tap on the view with that id (a dialog's first)
 * Prints the activity on top, each call with its reply and each message the native side sends to Dart,
 * and saves a PNG of the screen after each step under target/start/.
 * Run: mvn -B test -Pstart [-Dexample=examples/start.txt]
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val out = File("target/start").apply { deleteRecursively(); mkdirs() }
    private var sentSeen = 0

    @Test
    fun start() {
        // The !! stops the run at once if the manifest declares no launcher activity, because
        // getLaunchIntentForPackage then gives null.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        activities.add(Robolectric.buildActivity(cls, launch).setup())
        // Step 0 only records the launch. step() runs no command for n == 0 but still settles,
        // prints and saves 00.png.
        step(0, "launch ${launch.component!!.className}")
        val example = File(System.getProperty("example") ?: "examples/start.txt")
        // Lines are trimmed before the checks, so indented # lines and lines of only spaces are
        // skipped too. Numbering counts only kept lines, so the first command is step 1 and 01.png
        // however many comment lines come before it.
        example.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEachIndexed { i, line -> step(i + 1, line) }
    }

    private fun step(n: Int, line: String) {
        println("== step $n: $line")
        // limit = 3 keeps the JSON whole even when it contains spaces: the line ch m {"a": 1}
        // splits into ch, m and {"a": 1}.
        val words = line.split(Regex("\\s+"), limit = 3)
        when {
            n == 0 -> {}
            words[0] == "click" -> click(words[1])
            else -> {
                // A third word must parse as a JSON object, or JSONObject throws and the run
                // stops. Without one, the call gets null arguments.
                val args = if (words.size > 2) toJava(JSONObject(words[2])) else null
                val reply = dc.b_2.f().d().l().invokeFromDart(words[0], words[1], args)
                settle()
                println("   reply: $reply")
            }
        }
        // Settling again here covers clicks, so an activity started by a tap is built before the
        // top is printed and the screen saved.
        settle()
        // The safe calls let a step still finish its printing when d() gives null.
        val messenger = dc.b_2.f().d()?.l()
        if (messenger != null) {
            while (sentSeen < messenger.sent.size) println("   to Dart: ${messenger.sent[sentSeen++]}")
        }
        val top = top()
        println("   on top: ${top?.javaClass?.name ?: "(none: the task is closed)"}")
        // The step number is padded to two digits: step 3 saves 03.png.
        screenshot(top, File(out, "%02d.png".format(n)))
    }

    /** Runs what is posted, and starts each activity that was asked for, as Android would. */
    private fun settle() {
        // Each round builds at most one activity, and 20 rounds bound a chain of activities that
        // each start the next.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            // A start is recorded on the shadow of whatever called startActivity, so the top
            // activity is checked first and the application after it.
            val from = top()?.let { shadowOf(it) } ?: shadowOf(app)
            val next = from.nextStartedActivity ?: shadowOf(app).nextStartedActivity
            if (next == null) {
                // Once nothing waits to start, finishing activities are paused, stopped, destroyed
                // and dropped. The newest remaining one, paused when another was built above it,
                // is resumed unless it has window focus.
                activities.removeAll { it.get().isFinishing.also { f -> if (f) it.pause().stop().destroy() } }
                activities.lastOrNull()?.let { if (!it.get().hasWindowFocus()) it.resume() }
                return
            }
            // an implicit intent (a system screen such as the image picker) is printed, not started
            val component = next.component ?: return@repeat println("   intent: ${next.action} ${next.type}")
            // The covered activity is paused before the new one is set up above it, as Android
            // pauses the activity it hides.
            activities.lastOrNull()?.pause()
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(component.className) as Class<Activity>
            activities.add(Robolectric.buildActivity(cls, next).setup())
        }
    }

    /**
     * Finishing activities are skipped, so between finish() and the teardown in settle() the one
     * beneath counts as top. The result is null when none is left.
     */
    private fun top(): Activity? = activities.lastOrNull { !it.get().isFinishing }?.get()

    private fun click(idName: String) {
        // getIdentifier gives 0 for an unknown name, so no view matches and the step fails.
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val view: View = dialog?.findViewById(id) ?: top()!!.findViewById(id)
        view.performClick()
    }

    private fun screenshot(top: Activity?, file: File) {
        val w = 480
        val h = 800
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.DKGRAY)
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        for (v in listOfNotNull(top?.window?.decorView, dialog)) {
            // The dialog is measured with at most the screen height, so it keeps its own height,
            // while the activity fills 480x800. Both are laid out from the top-left corner, so the
            // dialog is drawn over the activity at the top, not centered.
            val mode = if (v === dialog) View.MeasureSpec.AT_MOST else View.MeasureSpec.EXACTLY
            v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, mode))
            v.layout(0, 0, v.measuredWidth, v.measuredHeight)
            v.draw(canvas)
        }
        // The quality 100 has no effect for PNG, which is lossless.
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screen: $file")
    }

    /**
     * Converts org.json values into HashMap, ArrayList and plain values, recursing through
     * nesting. JSONObject.NULL becomes a real null, so {"a": null} gives a map whose key a holds
     * null.
     */
    private fun toJava(v: Any?): Any? = when (v) {
        is JSONObject -> HashMap<String, Any?>().also { m -> v.keys().forEach { k -> m[k] = toJava(v.get(k)) } }
        is JSONArray -> ArrayList<Any?>().also { l -> for (i in 0 until v.length()) l.add(toJava(v.get(i))) }
        JSONObject.NULL -> null
        else -> v
    }
}
