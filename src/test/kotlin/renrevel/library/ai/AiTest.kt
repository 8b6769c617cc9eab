/*
 * Drives the Ai practice session attached to a SheetPlayer and its SheetPlayerView, recording each
 * callback call in reports. Session requests go through start, pause and stop. The engine's
 * replies are produced by fetching its callback objects from Ai by field name and invoking them,
 * then idling the main looper before asserting. Native int arrays are passed as JNA Memory of
 * 32-bit values. setUp gives the view its player, then attaches the player and view to Ai, then
 * registers the callback.
 */
package renrevel.library.ai

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View.MeasureSpec
import com.sun.jna.Memory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import renrevel.library.NOTE_EVENTS
import renrevel.library.SCORE
import renrevel.library.field
import renrevel.library.resetMidi
import renrevel.library.sheetplayer.ISheetPlayer
import renrevel.library.sheetplayer.SheetPlayer
import renrevel.library.sheetplayer.SheetPlayerView
import renrevel.library.sheetplayer.WaterfallData
import renrevel.library.sheetplayer.WaterfallEvent
import java.io.File

/**
 * AI practice over the "ai" stand-in, attached to a player and its view. The stand-in follows no
 * score, so past the session's states the tests fire the engine's callbacks as it would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h640dp")
class AiTest {
    private lateinit var activity: Activity
    private lateinit var player: SheetPlayer
    private lateinit var view: SheetPlayerView
    private lateinit var ai: Ai
    /**
     * One entry per callback call, holding its arguments in a fixed order, so assertions compare
     * whole sequences.
     */
    private val reports = mutableListOf<List<Any?>>()
    private val callback = object : SimpleAiCallback() {
        // Each state change is recorded as a one-element list.
        override fun onStateChange(state: EAiState) { reports += listOf(state) }
        override fun onFinish(mode: EAiMode, completed: Boolean, notes: Int, chords: Int, trueNotes: Int, correctNotes: Int, wrongNotes: Int, earlyNotes: Int, composeCount: Int, finishTimestamp: Long, zipUrl: String?) {
            // Recorded in parameter order: mode, completed, the seven counts, then timestamp and
            // zip URL.
            reports += listOf(mode, completed, notes, chords, trueNotes, correctNotes, wrongNotes, earlyNotes, composeCount, finishTimestamp, zipUrl)
        }
        override fun onStuckModeRemind(notes: MutableMap<Int, Int>?) { reports += listOf(notes) }
        override fun onMessyPractisedStep(currMessy: Int, step: EAiPracticeStep, stepFinished: Boolean, step_state: EAiPracticeStepState, finishedSteps: Array<EAiPracticeStep>, unfinishedSteps: Array<EAiPracticeStep>, requiredSteps: Array<EAiPracticeStep>, finished_messies: IntArray, unfinished_messies: IntArray) {
            // Only the messy index, the current step and the three step arrays are kept, as lists
            // for equality.
            reports += listOf(currMessy, step, finishedSteps.toList(), unfinishedSteps.toList(), requiredSteps.toList())
        }
        override fun onMessyChangeLoopAB(messyId: Int, loopA: Int, loopB: Int, leftPhrase: Int, rightPhrase: Int) {
            reports += listOf(messyId, loopA, loopB, leftPhrase, rightPhrase)
        }
    }

    @Before
    fun setUp() {
        // A plain Activity hosts the view. The player and Ai come from their factories and are
        // cast to their concrete classes.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        player = ISheetPlayer.create(activity) as SheetPlayer
        view = SheetPlayerView(activity)
        activity.setContentView(view)
        view.attachPlayer(player)
        ai = IAi.create(activity) as Ai
        ai.attachPlayer(player)
        ai.attachView(view)
        ai.setCallback(callback)
    }

    @After
    fun tearDown() {
        // Ai is destroyed before the player it is attached to, and resetMidi runs last.
        ai.destroy()
        player.destroy()
        resetMidi()
    }

    /**
     * 4 bytes per value, written from offset 0; for example, ints(1, 2, 3) is 12 bytes.
     */
    private fun ints(vararg values: Int) = Memory(4L * values.size).apply { write(0, values, 0, values.size) }

    /**
     * Runs the tasks queued on the main looper, so posted callbacks and redraws happen before an
     * assertion.
     */
    private fun idle() = ShadowLooper.idleMainLooper()

    @Test
    fun sessionRequestsReachTheEngineAndItsStatesTheCallback() {
        // With no playback and no input there is nothing to follow.
        ai.start()
        idle()
        assertEquals(emptyList<Any>(), reports)

        // Once MIDI input and Follow mode are set, start is reported as Started.
        ai.setInputMode(EAiInputMode.Midi)
        ai.setMode(EAiMode.Follow)
        assertEquals(EAiInputMode.Midi, ai.getInputMode())
        assertEquals(EAiMode.Follow, ai.getMode())
        ai.start()
        idle()
        assertTrue(ai.isStarted())
        // Follow mode: loop A-B may be dragged while paused, not while playing.
        assertFalse(view.scoreState.loopABDragEnabledWhilePlaying)
        ai.pause()
        assertTrue(ai.isPaused())
        ai.start()
        ai.stop()
        idle()
        // Each state is reported once, in call order.
        assertEquals(listOf(EAiState.Started, EAiState.Paused, EAiState.Started, EAiState.Stopped).map { listOf(it) }, reports)
        assertEquals(EAiState.Stopped, ai.getState())
    }

    @Test
    fun colourCallbacksRecolourTheNotesByIdWithTheConfiguredColours() {
        // MIDI events 0 and 1 are the first two notes of the score.
        view.loadScore(SCORE, "en", NOTE_EVENTS)
        // Colours are configured before any colour callback arrives.
        ai.configParams(IAiParams(correctColor = Color.GREEN, wrongColor = Color.RED, rythmErrorColor = Color.BLUE))
        idle()
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Redraws the view on white and counts matching pixels over the given rows. Each frame is
        // also saved as a PNG under target.
        fun pixels(name: String, rows: IntRange = 0 until bitmap.height, test: (Int) -> Boolean): Int {
            idle()
            bitmap.eraseColor(Color.WHITE)
            view.draw(Canvas(bitmap))
            File("target/ai-colour-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return rows.sumOf { y -> (0 until bitmap.width).count { x -> test(bitmap.getPixel(x, y)) } }
        }
        // Each predicate wants one strong channel and two weak ones, so antialiased shades still
        // count.
        val red = { c: Int -> Color.red(c) > 200 && Color.green(c) < 80 && Color.blue(c) < 80 }
        val green = { c: Int -> Color.green(c) > 200 && Color.red(c) < 80 && Color.blue(c) < 80 }
        val blue = { c: Int -> Color.blue(c) > 200 && Color.red(c) < 80 && Color.green(c) < 80 }

        // states: 0 wrong, 1 correct
        ai.field<Ai.INativeAi.IAiColorAddCallback>("nativeColorAddCallback").onCallback(null, 0, 0, "0")
        assertTrue(pixels("wrong", test = red) > 20)
        ai.field<Ai.INativeAi.IAiColorAddCallback>("nativeColorAddCallback").onCallback(null, 0, 1, "1")
        assertTrue(pixels("correct", test = green) > 20)
        // Removing id 0 clears the red; the reset then clears the remaining green.
        ai.field<Ai.INativeAi.IAiColorRemoveCallback>("nativeColorRemoveCallback").onCallback(null, 0, "0")
        assertEquals(0, pixels("removed", test = red))
        ai.field<Ai.INativeAi.IAiColorResetCallback>("nativeColorResetCallback").onCallback(null, 0)
        assertEquals(0, pixels("reset", test = green))
        // state 9, too fast: an extra head in the rhythm-error colour beside the note, at its pitch (in its measure)
        ai.field<Ai.INativeAi.IAiColorAddCallback>("nativeColorAddCallback").onCallback(null, 0, 9, "0")
        // Only the rows of measure 0 are counted for the blue head.
        val measure = view.scoreView.scoreLayout!!.measures[0].pos
        assertTrue(pixels("fast", measure.top..measure.bottom, blue) > 5)
    }

    @Test
    fun scoreReportReachesOnFinishWithItsValues() {
        val report = ai.field<Ai.INativeAi.IAiReportScoreCallback>("nativeReportScoreCallback")
        // The int after completed, then the six array values, fill onFinish's seven counts in
        // order. Thus 95000 lands in notes and the array's last value, 4, in composeCount.
        report.onCallback(null, EAiMode.Stuck.ordinal, true, 95000, ints(10, 8, 5, 2, 1, 4), 6, 42L, "{}")
        // a report without its six scores is dropped
        report.onCallback(null, EAiMode.Stuck.ordinal, true, 95000, ints(10, 8, 5, 2), 4, 42L, "{}")
        idle()
        // Only the first report arrives.
        assertEquals(listOf(listOf(EAiMode.Stuck, true, 95000, 10, 8, 5, 2, 1, 4, 42L, "{}")), reports)
    }

    @Test
    fun messyStepReportsThePassedStepsAsFinishedTheFailedAsUnfinishedAndAllAsRequired() {
        ai.setInputMode(EAiInputMode.Midi)
        ai.start()
        idle()
        reports.clear()
        // messy 1 at the left-hand step; of right, left and both hands the right passed, the left failed
        ai.field<Ai.INativeAi.IAiMessyPracticeStepCallback>("nativeAiSetMessyPracticeStepCallback")
            .onCallback(null, 1, 2, false, 3, ints(1, 2, 3), 3, ints(1), 1, ints(2), 1, null, 0, null, 0)
        idle()
        val (right, left, both) = listOf(EAiPracticeStep.RightHandStep, EAiPracticeStep.LeftHandStep, EAiPracticeStep.BothHandsStep)
        // Step codes 1, 2 and 3 come back as right, left and both hands, so the current step 2 is
        // the left hand.
        assertEquals(listOf(listOf(1, left, listOf(right), listOf(left), listOf(right, left, both))), reports)
    }

    @Test
    fun theEnginesLoopABReachesTheCallbackAsTrackMeasuresAndIndexes() {
        ai.setInputMode(EAiInputMode.Midi)
        ai.start()
        idle()
        reports.clear()
        // track 2, A at note 0 of measure 1, B at note 1 of measure 3
        ai.field<Ai.INativeAi.IAiSetLoopABCallback>("nativeAiSetLoopABCallback").onCallback(null, 1, 2, 0, 3, 1)
        idle()
        // Traced: engine arguments 1, 2, 0, 3, 1 come out as 2, 1, 3, 0, 1. The messyId slot
        // carries the track, loopA and loopB the measures, and the phrase slots the note indexes.
        assertEquals(listOf(listOf(2, 1, 3, 0, 1)), reports)
    }

    @Test
    fun stuckModeRemindReachesItsCallbackAndMovesTheCursor() {
        view.loadScore(SCORE, "en", null)
        val remind = ai.field<Ai.INativeAi.IAiStuckModeRemindCallback>("nativeStuckModeRemindCallback")
        // Keys 60 and 64 with values 2 and 5 arrive as the map {60=2, 64=5}, and the cursor moves
        // to measure 2.
        remind.onCallback(null, 3, 2, 0, ints(60, 64), ints(2, 5), 2)
        idle()
        assertEquals(2, view.scoreView.cursorMeasureIdx)
        // no notes left: the reminder is cleared
        remind.onCallback(null, 0, 0, 0, null, null, 0)
        idle()
        assertEquals(listOf(listOf(mapOf(60 to 2, 64 to 5)), listOf(null)), reports)
    }

    @Test
    fun aiNotesReachTheWaterfallsHeldNotes() {
        val waterfall = AiWaterfallView(activity)
        // Measured and laid out at 520 by 200 by hand, since the view is in no window.
        waterfall.measure(MeasureSpec.makeMeasureSpec(520, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY))
        waterfall.layout(0, 0, 520, 200)
        waterfall.attachAi(ai)
        // E4 (64) of the left hand sounds from 0 to 1000 ms; the player is at 500 ms, so it falls
        // through the key line.
        val e4 = WaterfallEvent().apply { note = 64; duration = 1000; track = 1 }
        waterfall.attachPlayer { WaterfallData(arrayOf(e4), 500, 0) }
        val note = ai.field<Ai.INativeAi.IAiNoteCallback>("nativeNoteCallback")
        // Note 60 is reported through the note callback with both flags true; below it is released
        // with both false.
        note.onCallback(null, ints(60), 1, true, true)
        idle()

        fun draw(name: String) = Bitmap.createBitmap(520, 200, Bitmap.Config.ARGB_8888).also {
            waterfall.draw(Canvas(it))
            File("target/waterfall-$name.png").outputStream().use { o -> it.compress(Bitmap.CompressFormat.PNG, 100, o) }
        }
        // 52 white keys of 10 px from A0: C4 (60) at 230, E4 (64) at 250; the key line at the bottom.
        val events = draw("events")
        // In E4's key, the bar colour shows at row 175 and another colour at row 194, on the key
        // line. C4's key stays transparent while held notes are not drawn.
        assertEquals(0xFF2196F3.toInt(), events.getPixel(255, 175))
        assertEquals(0xFFF391A9.toInt(), events.getPixel(255, 194))
        assertEquals(0, events.getPixel(235, 194))

        // With the shining flag on, the C4 held from the note callback is drawn in its key on the
        // key line, and E4's key keeps its blue.
        waterfall.setDrawShiningFlag(true)
        val held = draw("held")
        assertEquals(0xFFFFD54F.toInt(), held.getPixel(235, 194))
        assertEquals(0xFF2196F3.toInt(), held.getPixel(255, 194))
        note.onCallback(null, ints(60), 1, false, false)
        idle()
        // Once 60 is released, C4's key is transparent again.
        assertEquals(0, draw("released").getPixel(235, 194))
    }
}
