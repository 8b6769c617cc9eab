/*
 * Tests the sheet player view under Robolectric on a 480x640 dp screen, rendering it to PNG
 * bitmaps and counting pixels to tell whether a setting changed what is drawn. setUp creates the
 * player from an activity, attaches it to the view and registers loop, click and chord-placed
 * callbacks that append to calls. It then fires the player's native state callback through the
 * field helper and loads the score JSON directly. Taps go through the score's scroll view, native
 * cursor events through the same helper, and the main looper is idled after each step before
 * anything is asserted. tearDown restores black foreground, destroys the player and resets MIDI
 * state.
 */
package renrevel.library.sheetplayer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import com.galnero.xmlscore.music.MusScoreTest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.galnero.xmlscore.view.renderToPng
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import renrevel.library.NOTE_EVENTS
import renrevel.library.SCORE
import renrevel.library.field
import renrevel.library.resetMidi
import java.lang.reflect.Proxy

/**
 * The player's score view over the engine stand-in. The engine refuses its licence, so the tests
 * begin behind it: they fire the engine's callbacks as it would and hand the score JSON to the view.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h640dp")
class SheetPlayerViewTest {
    /**
     * Records callback firings in the order they happen; tests compare it as a whole list.
     */
    private val calls = mutableListOf<String>()
    // The view holds its click callback weakly, so the test keeps it.
    private val click = ISheetViewClickCallback { calls += "click" }
    private lateinit var player: SheetPlayer
    private lateinit var view: SheetPlayerView

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        player = ISheetPlayer.create(activity) as SheetPlayer
        view = SheetPlayerView(activity)
        activity.setContentView(view)
        view.attachPlayer(player)
        view.setLoopCallback { calls += "loop $it" }
        view.setISheetViewClickCallback(click)
        view.setChordPlacedToCallback { m, i -> calls += "placed $m $i" }
        // The refused engine has no score to give when it reports Prepared: the view stays empty.
        player.field<SheetPlayer.INativePlayer.NativeStateCallback>("nativeStateCallback").onState(null, EPlayState.Prepared.ordinal, 0)
        ShadowLooper.idleMainLooper()
        assertFalse(view.isLoaded())
        view.loadScore(SCORE, "en", NOTE_EVENTS)
        ShadowLooper.idleMainLooper()
    }

    @After
    fun tearDown() {
        view.setForegroundColor(Color.BLACK)
        player.destroy()
        resetMidi()
    }

    private fun render(name: String): Bitmap = renderToPng(view, "sheetview-$name")

    /**
     * Visits every pixel through getPixel, width times height calls, and counts those passing the
     * test.
     */
    private fun Bitmap.count(test: (Int) -> Boolean) =
        (0 until height).sumOf { y -> (0 until width).count { x -> test(getPixel(x, y)) } }

    /**
     * Dark means a red channel below 200, so black and blue pixels count and white ones do not.
     */
    private fun Bitmap.dark() = count { Color.red(it) < 200 }

    private fun tap(x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Down and up share one time and point, so the pair reads as a tap rather than a drag.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(t, t, action, x, y, 0)
            // Events go to the scroll view inside the score view, which is where the taps are
            // handled.
            view.scoreView.scrollView.dispatchTouchEvent(event)
            event.recycle()
        }
        // Advancing 100 ms lets tap handling posted with a delay run before calls is read.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    /** A point on note column nn of measure mm. */
    private fun tapNote(mm: Int, nn: Int) {
        val m = view.scoreView.scoreLayout!!.measures[mm]
        // x is the measure's left edge plus the column offset times the measure scale, plus 2 px;
        // y is 10 px below the measure's top.
        tap((m.pos.left + m.noteCols!![nn] * m.scale + 2).toFloat(), (m.pos.top + 10).toFloat())
    }

    @Test
    fun drawsTheScoreAndEachSettingChangesWhatIsDrawn() {
        val plain = render("score")
        // This baseline is reused after all settings are reset.
        val dark = plain.dark()
        assertTrue("notes and staves drawn: $dark", dark > 3000)
        val changes = listOf<Triple<String, () -> Unit, () -> Unit>>(
            Triple("jianpu", { view.setJianpuMode(1) }, { view.setJianpuMode(0) }),
            Triple("oneline", { view.setSingleLineMode(true) }, { view.setSingleLineMode(false) }),
            Triple("zoom", { view.zoomScore(0.5f) }, { view.zoomScore(1f) }),
            Triple("padding", { view.setScorePadding(80, 80, 0, 0) }, { view.setScorePadding(0, 0, 0, 0) }),
        )
        for ((name, set, reset) in changes) {
            set()
            // sameAs compares every pixel; each setting must change the image, and its reset runs
            // before the next so changes never stack.
            assertFalse(name, render(name).sameAs(plain))
            reset()
        }
        // After all resets the dark count must equal the baseline exactly.
        assertEquals("back to the plain score", dark, render("reset").dark())

        // a score of two parts (the grand staff twice): tracks 2 and 3 are the second part's staves
        val json = JSONObject(MusScoreTest.GRAND)
        // The string round trip makes the added part an independent copy of part 0.
        json.getJSONArray("parts").put(JSONObject(json.getJSONArray("parts").getJSONObject(0).toString()))
        val lines = json.getJSONArray("lines")
        for (i in 0 until lines.length()) {
            val staves = lines.getJSONObject(i).put("h", 400).getJSONArray("lineStaves")
            // Each line's copied staff is tied to the new part by parti 1.
            staves.put(JSONObject(staves.getJSONObject(0).toString()).put("parti", 1))
        }
        view.loadScore(json.toString(), "en", NOTE_EVENTS)
        val both = render("parts").dark()
        view.showPart(1, intArrayOf(2, 3))
        val second = render("part1").dark()
        // Showing only part 1 on tracks 2 and 3 must remove more than a quarter of the dark
        // pixels.
        assertTrue("$second of $both", second < both * 3 / 4)
    }

    @Test
    fun coloursAndNoteColoursByIdAreDrawn() {
        view.setForegroundColor(Color.BLUE)
        // Blue here means a blue channel above 200 with red below 100.
        val blue = render("blue").count { Color.blue(it) > 200 && Color.red(it) < 100 }
        assertTrue("blue score: $blue", blue > 3000)
        view.setForegroundColor(Color.BLACK)
        // eight hex digits are #RRGGBBAA: the default black-key note colour "#0000ffff" is opaque blue
        view.setBlackKeysColor(true, null)
        assertEquals(Color.BLUE, view.scoreView.blackKeyColor)

        // the engine's note ids name MIDI events, whose elements are coloured
        val red = { b: Bitmap -> b.count { Color.red(it) > 200 && Color.green(it) < 80 } }
        assertEquals(0, red(render("black")))
        view.setNoteColor("0", Color.RED, false)
        val one = red(render("note0"))
        // Two ids separated by a comma must colour more pixels than the single id.
        view.setNoteColor("0,1", Color.RED, false)
        val two = red(render("notes01"))
        assertTrue("$one then $two red pixels", one > 20 && two > one)
        view.resetNoteColor()
        assertEquals(0, red(render("reset")))
    }

    @Test
    fun tapsReportTheClickAndTheCursorTap() {
        // A tap at (5, 5) hits no note and gives only click; a note tap gives placed before click.
        tap(5f, 5f)
        tapNote(1, 1)
        assertEquals(listOf("click", "placed 1 1", "click"), calls)
        view.setUserSeekDisabled(true)
        view.setUserClickDisabled(true)
        tapNote(0, 0)
        // With seek and click both disabled the tap adds nothing, so calls stays at three.
        assertEquals(3, calls.size)
    }

    @Test
    fun loopABThroughTapsReportsItsStatesAndReachesThePlayer() {
        val loops = mutableListOf<String>()
        // A dynamic proxy implements ISheetView, records the arguments of loopABMeasureAndIndex,
        // and returns false for boolean methods and null for the rest.
        val single = Proxy.newProxyInstance(ISheetView::class.java.classLoader, arrayOf(ISheetView::class.java)) { _, m, args ->
            if (m.name == "loopABMeasureAndIndex") loops += args.toList().toString()
            if (m.returnType == Boolean::class.javaPrimitiveType) false else null
        } as ISheetView
        player.setWaterfallSingleLineView(single)
        // Turning the loop on reports Init; the first tap sets A at measure 0, column 1 and the
        // second sets B at measure 2, column 0.
        view.loopABOn()
        tapNote(0, 1)
        tapNote(2, 0)
        assertEquals(listOf("loop Init", "loop ClickA", "loop ClickB"), calls)
        // the player gets (start, startIndex, end, endIndex)
        assertEquals(listOf("[0, 1, 2, 0]"), loops)
        assertTrue(view.isLoopABOn())
        // Calling loopABOn again while on turns the loop off.
        view.loopABOn()
        assertEquals("loop Off", calls.last())
        assertFalse(view.isLoopABOn())
    }

    @Test
    fun theEnginesCursorMovesTheViewsCursor() {
        val states = mutableListOf<CursorState>()
        view.setCursorStateCallback { states += it }
        view.showCursorLine(true)
        // The cursor event names measure index 2, which the view adopts as its cursor measure.
        player.field<SheetPlayer.INativePlayer.NativeCursorCallback>("nativeCursorCallback").onCursor(null, 2, 1, 0.5)
        ShadowLooper.idleMainLooper()
        assertEquals(2, view.scoreView.cursorMeasureIdx)
        val m = view.scoreView.scoreLayout!!.measures[2].pos
        val x = view.scoreView.cursorView.x
        // The cursor view's x must fall inside measure 2's left and right bounds.
        assertTrue("$x in $m", x >= m.left && x < m.right)
        assertEquals(2, states.single().measureIndex)
        // With the cursor line shown the reported state has a nonzero height.
        assertNotEquals(0.0, states.single().height)
    }
}
