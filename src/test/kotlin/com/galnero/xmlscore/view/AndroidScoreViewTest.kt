/*
 * Builds an AndroidScoreView in a Robolectric activity sized by the w800dp-h1200dp qualifiers and
 * loads the grand-staff score. It then checks the view through rendered pixels, recorded callbacks
 * and exported files. The callback turns cursor, drawing and loop changes into strings in calls,
 * so each test asserts the exact events its actions caused. Touches go straight to the inner
 * scrollView, and idling the main looper runs pending layout before positions are read.
 */
package com.galnero.xmlscore.view

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import com.galnero.xmlscore.model.MusScoreData
import com.galnero.xmlscore.music.MusScoreTest
import com.galnero.xmlscore.view.IScoreView.DisplayMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The score view on score/grand.json: drawing in each mode, taps, loop A-B, cursor, free drawing, PDF. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1200dp", shadows = [ShadowPdfDocument::class])
class AndroidScoreViewTest {
    /**
     * JUnit makes a fresh test instance for each test, so calls starts empty in every test.
     */
    private val calls = mutableListOf<String>()

    private val callback = object : IScoreView.IScoreViewStateCallback {
        override fun didChangeZoom(scaleValue: Double) {}
        override fun didChangeCursor(idx: Int?, line: Int?) { calls += "cursor $idx $line" }
        override fun didChangeDrawingState(canUndo: Boolean, canRedo: Boolean, canClear: Boolean) {
            calls += "drawing $canUndo $canRedo $canClear"
        }
        override fun didChangeLoopAB(aLineIndex: Int?, aColIndex: Int?, bLineIndex: Int?, bColIndex: Int?) {
            calls += "loop $aLineIndex $aColIndex $bLineIndex $bColIndex"
        }
    }

    private fun scoreView(json: String = MusScoreTest.GRAND): AndroidScoreView {
        // setup takes the activity through create to resume, so the view can be attached and
        // measured.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = AndroidScoreView(activity)
        activity.setContentView(view)
        view.setScoreViewCallback(callback)
        view.setXmlScore(MusScoreData.load(json), "en")
        view.displayMode = DisplayMode.OnePage
        // Runs the posted layout work so that scoreLayout and the view size exist before the
        // caller reads them.
        ShadowLooper.idleMainLooper()
        return view
    }

    private fun render(view: AndroidScoreView, name: String): Bitmap = renderToPng(view, "score-$name")

    /**
     * A pixel is dark when its red channel is under 200: black ink counts, while white and pure
     * red (255) do not.
     */
    private fun Bitmap.dark(x: Int, y: Int) = Color.red(getPixel(x, y)) < 200

    private fun Bitmap.darkPixels() = (0 until height).sumOf { y -> (0 until width).count { x -> dark(x, y) } }

    /** The longest run of dark pixels in one row: a staff line is a long one. */
    private fun Bitmap.longestRow() = (0 until height).maxOf { y ->
        var run = 0
        var best = 0
        for (x in 0 until width) {
            // A light pixel resets run and best keeps the longest run, so dark 3, light 1, dark 5
            // gives 5.
            run = if (dark(x, y)) run + 1 else 0
            if (run > best) best = run
        }
        best
    }

    private fun touch(view: AndroidScoreView, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(t, t, action, x, y, 0)
        view.scrollView.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun tap(view: AndroidScoreView, x: Float, y: Float) {
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        touch(view, MotionEvent.ACTION_UP, x, y)
    }

    /** A point on note column nn of measure mm, in the view's pixels. */
    private fun column(view: AndroidScoreView, mm: Int, nn: Int): Pair<Float, Float> {
        val m = view.scoreLayout!!.measures[mm]
        // noteCols are scaled into view pixels and added to the measure's left edge. For example,
        // left 100, column 30 and scale 0.8 give 126 once the 2 is added.
        return Pair((m.pos.left + m.noteCols!![nn] * m.scale + 2).toFloat(), (m.pos.top + 10).toFloat())
    }

    @Test
    fun drawsTheScoreInEveryMode() {
        val view = scoreView()
        for (mode in listOf(DisplayMode.OnePage, DisplayMode.OneLine, DisplayMode.HPages)) {
            view.displayMode = mode
            view.scrollTo(0, 0)
            val bitmap = render(view, mode.name)
            // A dark run longer than a third of the width counts as a staff line, for example
            // above 266 on an 800-wide view.
            assertTrue("$mode staff lines", bitmap.longestRow() > view.width / 3)
            assertTrue("$mode notes", bitmap.darkPixels() > 4000)
            if (mode == DisplayMode.OneLine) {
                // the fixed head's two staves are as far apart as the score's
                val prop = view.score!!.prop
                val pos = view._onelineHeadView.drawHeader.staffPos
                // Four line gaps make one staff, plus the gap to the next staff, all times zoom.
                // For example, lineH 10, distance 60 and zoom 0.8 give 80.
                assertEquals((4 * prop.lineH + prop.score.lines[0].lineStaves[0].distances[1]) * prop.zoom, pos[1] - pos[0], 0.5)
            }
        }
        view.displayMode = DisplayMode.OnePage
        view.scoreMode = IScoreView.ScoreMode.JianPu
        val bitmap = render(view, "JianPu")
        // Jianpu draws numbers without staves, so the long-row check flips and less ink is
        // expected.
        assertTrue("jianpu has no staff", bitmap.longestRow() < view.width / 3)
        assertTrue("jianpu numbers", bitmap.darkPixels() > 2000)
    }

    @Test
    fun tapOnANoteColumnMovesTheCursorThere() {
        val view = scoreView()
        val (x, y) = column(view, 1, 1)
        tap(view, x, y)
        assertEquals(listOf("cursor 1 1"), calls)
    }

    @Test
    fun twoTapsSetLoopAAndB() {
        val view = scoreView()
        view.startLoopMode(true)
        column(view, 0, 2).let { (x, y) -> tap(view, x, y) }
        column(view, 2, 0).let { (x, y) -> tap(view, x, y) }
        // A is reported alone first, with B null. The values are the tapped measure and column
        // indices.
        assertEquals(listOf("loop 0 2 null null", "loop 0 2 2 0"), calls)
    }

    @Test
    fun cursorMovesToTheMeasure() {
        val view = scoreView()
        view.isCursorHide = false
        assertTrue(view.moveCursor(2, 0.0, null, null, null))
        ShadowLooper.idleMainLooper()
        val m = view.scoreLayout!!.measures[2].pos
        assertEquals(2, view.cursorMeasureIdx)
        // The cursor's x must fall inside measure 2, with the left edge included and the right
        // edge excluded.
        assertTrue("${view.cursorView.x} in $m", view.cursorView.x >= m.left && view.cursorView.x < m.right)
    }

    @Test
    fun freeHandDrawingWithUndoAndRedo() {
        val view = scoreView()
        view.startDrawing(true)
        touch(view, MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(view, MotionEvent.ACTION_MOVE, 150f, 120f)
        touch(view, MotionEvent.ACTION_UP, 200f, 150f)
        assertEquals("drawing true false true", calls.last())
        // the stroke in score units (zoom 0.8)
        val stroke = "\"items\":\"M 125 125;L 188 150;L 250 188;\""
        // Points are divided by zoom and rounded, so 150 / 0.8 = 187.5 is stored as 188.
        assertTrue(view.drawingData.contains(stroke))
        view.undoDrawing()
        assertEquals("drawing false true false", calls.last())
        assertFalse(view.drawingData.contains(stroke))
        view.redoDrawing()
        assertTrue(view.drawingData.contains(stroke))

        // a second stroke, then the first erased: undo and redo take back and redo each step's own stroke
        touch(view, MotionEvent.ACTION_DOWN, 300f, 300f)
        touch(view, MotionEvent.ACTION_UP, 350f, 300f)
        view.drawingTool = IScoreView.DrawingTool.Eraser
        // Moving the eraser over the first stroke's start deletes that stroke as a step of its
        // own.
        touch(view, MotionEvent.ACTION_MOVE, 100f, 100f)
        assertFalse(view.drawingData.contains(stroke))
        // The two undos revert the erase first, then the second stroke.
        view.undoDrawing()
        view.undoDrawing()
        assertEquals(listOf(true, false), listOf(view.drawingData.contains(stroke), view.drawingData.contains("M 375")))
        view.redoDrawing()
        view.redoDrawing()
        assertEquals(listOf(false, true), listOf(view.drawingData.contains(stroke), view.drawingData.contains("M 375")))
    }

    @Test
    fun exportPdfWritesPages() {
        val view = scoreView()
        val file = File("target/score.pdf")
        assertTrue(view.exportPdf(file.path))
        assertTrue(file.readText(Charsets.US_ASCII).startsWith("%PDF"))
        // title and score line on the first page (the version text is left out)
        assertEquals(1, ShadowPdfDocument.pages.size)

        // a line taller than a pdf page gets a page of its own
        val lines = view.pageViews[0].lineViews
        lines[1].layoutParams.height = 2 * view.width
        lines[1].requestLayout()
        ShadowLooper.idleMainLooper()
        assertTrue(view.exportPdf(file.path))
        // Each export opens a new document, which clears the shadow's page list, so this counts
        // only the second export.
        assertEquals(2, ShadowPdfDocument.pages.size)
        // The \b stops /Pages from matching, so only page objects are counted.
        assertEquals(2, Regex("/Type /Page\\b").findAll(file.readText(Charsets.US_ASCII)).count())
    }
}

/** Draws the view as the screen shows it and keeps the picture as target/NAME.png. */
fun renderToPng(view: android.view.View, name: String): Bitmap {
    ShadowLooper.idleMainLooper()
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    // The white background goes in first, so undrawn areas never count as dark.
    bitmap.eraseColor(Color.WHITE)
    view.draw(Canvas(bitmap))
    // FileOutputStream needs target/ to exist already, and PNG ignores the quality argument.
    File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bitmap
}
