/*
 * Gives IScoreView default behaviour on top of a MusScore held by the implementing view, which
 * supplies the score, the refresh flags, the cursor fields, the cursor and one-line head views,
 * and the reload primitives. Most setters and commands change the score or its prop through
 * MusScore extension functions and then request a redraw. They use reloadPageLines where existing
 * lines are redrawn and safeReloadAll where the whole layout is rebuilt, usually inside
 * safeAction. Several setters reload only when the value actually changes, and many calls do
 * nothing at all when no score is loaded. beginHoldRefresh/endHoldRefresh and holdRefresh set
 * stopRefresh around a batch and then perform at most one reload based on needReloadAll and
 * needReloadPages.
 */
package com.galnero.xmlscore.view

import com.galnero.xmlscore.drawscore.DrawItem
import com.galnero.xmlscore.drawscore.DrawScoreLine
import com.galnero.xmlscore.midi.MusMidiData
import com.galnero.xmlscore.model.MusScoreData
import com.galnero.xmlscore.music.MusScore
import com.galnero.xmlscore.music.ScoreSettings
import com.galnero.xmlscore.music.addAdditionNote
import com.galnero.xmlscore.music.addAdditionNoteMm
import com.galnero.xmlscore.music.addStuckedChords
import com.galnero.xmlscore.music.cleanLoop
import com.galnero.xmlscore.music.getAdditionNotes
import com.galnero.xmlscore.music.getElemColor
import com.galnero.xmlscore.music.removeAdditionNote
import com.galnero.xmlscore.music.resetNoteStyle
import com.galnero.xmlscore.music.setLoopA
import com.galnero.xmlscore.music.setLoopB
import com.galnero.xmlscore.music.setLoopParam
import com.galnero.xmlscore.music.setNoteResults
import com.galnero.xmlscore.music.setNoteStyle
import com.galnero.xmlscore.music.setRestNoteColor
import com.galnero.xmlscore.music.setTieEndColor
import com.galnero.xmlscore.music.showAutoTech
import com.galnero.xmlscore.music.showMessies
import com.galnero.xmlscore.util.Color
import com.galnero.xmlscore.view.IScoreView.*
import app.logging.Logger
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Members declared without a body here are state or primitives the implementing view must provide;
 * everything with a body is a default built from them.
 */
interface ScoreViewBase : IScoreView {
    /**
     * Set while a hold-refresh batch is open; cleared by endHoldRefresh and holdRefresh.
     */
    var stopRefresh: Boolean
    /**
     * Read after a hold ends: when true a full reload runs instead of a page reload, and both
     * flags are then cleared.
     */
    var needReloadAll: Boolean
    var needReloadPages: Boolean

    var score: MusScore?

    // Refreshes the fixed head (clefs, key, time) of the one-line layout for the given measure position
    fun updateCurClef(mm: Int) {
        score?.let {
            // Only the one-line layout has a fixed head to update, so paged layouts return here.
            if (!it.prop.oneLine) {
                return
            }
            // Uses the last DrawScoreLine of the last page; if there is no page or no such line,
            // nothing is updated.
            val page = it.drawPages.lastOrNull()
            (page?.drawLines?.lastOrNull { dl -> dl is DrawScoreLine } as? DrawScoreLine)?.let { line ->
                val measure = it.getMeasure(500f + mm) ?: Pair(0, 0.0)
                // For each staff of that line, the head view gets the key, the clef and the time
                // signature for the staff's part. If getMeasure returns null, the lookup falls
                // back to measure index 0 at offset 0.0.
                for (ms in line.musLine.lineStaves) {
                    val part = it.prop.score.parts[ms.parti]
                    val info = it.prop.measureInfos[measure.first]
                    val fifths = info.fifths
                    // The clef is taken at the offset inside the measure, so a mid-measure clef
                    // change is reflected, while the time signature depends only on the measure
                    // number.
                    val clef = part.curClefs(info.mm, measure.second)
                    val time = part.curTime(info.mm)
                    // A part without a time signature sends 0 beats and 0 beat unit.
                    onelineHeadView.updateData(
                        clef,
                        fifths,
                        time?.beats ?: 0,
                        time?.beatu ?: 0,
                        ms.parti
                    )
                }
            }
        }
    }

    fun reloadPageLines(debugInfo: String)
    fun safeReloadAll(debugInfo: String)
    fun safeAction(fn: () -> Unit)

    // Damped sine: amplitude * e^(-4t) * sin(omega * t + phase)
    fun calue(amplitude: Double, omega: Double, phase: Double, t: Double): Double {
        // The envelope decays at a fixed rate of 4 per unit t, whatever omega is: at t = 0 the
        // value is amplitude * sin(phase), and at t = 0.25 the envelope is e^-1, about 0.37 of the
        // amplitude.
        return sin(omega * t + phase) * (amplitude * exp(-4 * t))
    }

    /**
     * Euclidean distance between two points, for example (0,0) and (3,4) give 5.0.
     */
    fun distance(x1: Double, y1: Double, x2: Double, y2: Double): Double {
        val dx = abs(x2 - x1)
        val dy = abs(y2 - y1)
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * Float variant; the differences are widened to Double before squaring, so the result has
     * Double precision.
     */
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Double {
        val dx = abs((x2 - x1).toDouble())
        val dy = abs((y2 - y1).toDouble())
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * Reports 0 when no score is loaded.
     */
    override val origFifths: Int
        get() {
            return score?.getOrigFifths() ?: 0
        }

    override val scoreTitle: String?
        get() = score?.prop?.score?.title?.title
    val scoreSettings: ScoreSettings

    override var isShowTitle: Boolean
        get() = scoreSettings.isShowTitle
        set(value) {
            scoreSettings.isShowTitle = value
        }

    /**
     * Getter is true when there is no score or the flag is anything but false. The setter writes
     * only when a score exists and the value differs, and it triggers no reload.
     */
    override var isShowMeasureNum: Boolean
        get() = score?.prop?.isShowMeasureNum != false
        set(value) {
            if (score?.prop?.isShowMeasureNum ?: false != value) score?.prop?.isShowMeasureNum =
                value
        }
    override var isShowVersion: Boolean
        get() = scoreSettings.isShowVersion
        set(value) {
            scoreSettings.isShowVersion = value
        }
    override var isShowMetronome: Boolean
        get() = scoreSettings.isShowMetronome
        set(value) {
            scoreSettings.isShowMetronome = value
        }
    override var isShowComposer: Boolean
        get() = scoreSettings.isShowComposer
        set(value) {
            scoreSettings.isShowComposer = value
        }
    /**
     * True only when the setting is on and the score data has autofinger set. Requesting true for
     * a score without autofinger stores false, and a full reload runs only when the stored value
     * changes.
     */
    override var isShowAutoFinger: Boolean
        get() = if (scoreSettings.isShowAutoFinger)
            score?.prop?.score?.autofinger == true
        else
            false
        set(value) {
            val show = if (value)
                score?.prop?.score?.autofinger == true
            else
                false
            if (show != scoreSettings.isShowAutoFinger) {
                scoreSettings.isShowAutoFinger = show
                safeReloadAll("showAutoFinger $show")
            }
        }

    /**
     * A colour change rebuilds the whole layout; setting the same value does nothing.
     */
    override var blackKeyColor: Int?
        get() = scoreSettings.blackKeyColor
        set(value) {
            if (value != scoreSettings.blackKeyColor) {
                scoreSettings.blackKeyColor = value
                safeReloadAll("blackKeyColor")
            }
        }
    /**
     * Stored on the score prop without any reload; the change shows only at the next reload.
     */
    override var uniformOneLine: Boolean
        get() {
            return score?.prop?.uniformOneLine == true
        }
        set(value) {
            score?.prop?.uniformOneLine = value
        }
    override var staffBgColor: Int?
        get() {
            return score?.prop?.staffBgColor
        }
        set(value) {
            score?.prop?.staffBgColor = value
        }

    /**
     * Falls back to Normal without a score. The setter needs a loaded score and reloads fully only
     * on an actual change.
     */
    override var jianpuSingMode: JianpuSingMode
        get() = score?.prop?.jianpuSingMode ?: JianpuSingMode.Normal
        set(value) {
            val scr = score
            if (scr != null && scr.prop.jianpuSingMode != value) {
                scr.prop.jianpuSingMode = value
                safeReloadAll("jianpuSingMode $value")
            }
        }
    /**
     * Same pattern as jianpuSingMode: defaults to false, and a full reload runs only when a loaded
     * score's value changes.
     */
    override var isShowSingRhythm: Boolean
        get() = score?.prop?.isShowSingRhythm ?: false
        set(value) {
            val scr = score
            if (scr != null && scr.prop.isShowSingRhythm != value) {
                scr.prop.isShowSingRhythm = value
                safeReloadAll("jianpuSingMode $value")
            }
        }
    /**
     * Falls back to a fixed semi-transparent colour when cursorProp has none. The setter pushes
     * the new colour to cursorView only when it differs.
     */
    override var cursorColor: Int
        get() = cursorProp.cursorColor ?: Color.argb(76, 0, 101, 20)
        set(value) {
            if (cursorProp.cursorColor != value) {
                cursorProp.cursorColor = value
                cursorView.setCursorColor(value)
            }
        }
    /**
     * Width and margin are only stored in cursorProp; they take effect the next time the cursor is
     * drawn.
     */
    override var cursorWidth: Double
        get() = cursorProp.cursorWidth
        set(value) {
            cursorProp.cursorWidth = value
        }
    override var cursorMargin: Double
        get() = cursorProp.cursorMargin
        set(value) {
            cursorProp.cursorMargin = value
        }
    /**
     * The cursor position fields below are written together by localMoveCursor and reset by
     * cleanXmlScore.
     */
    override var cursorMeasureIdx: Int
    var cursorNn: Int?
    var cursorPercent: Double
    var cursorFromMm: Int?
    var cursorFromNn: Int?
    override var cursorPp: Int
    override var cursorTraceMode: CursorTraceMode
        get() = cursorProp.cursorTraceMode
        set(value) {
            cursorProp.cursorTraceMode = value
        }
    override var isCursorAnimated: Boolean
        get() = cursorProp.isCursorAnimated
        set(value) {
            cursorProp.isCursorAnimated = value
        }

    /**
     * Any mode other than none counts as tracing. Setting true always selects line, so a
     * previously chosen non-line mode is replaced.
     */
    override var isCursorTraceSuitable: Boolean
        get() {
            return when (cursorProp.cursorTraceMode) {
                CursorTraceMode.none -> false
                else -> true
            }
        }
        set(value) {
            cursorProp.cursorTraceMode =
                if (value)
                    CursorTraceMode.line
                else
                    CursorTraceMode.none
        }

    override var onelineScrollMode: OnelineScrollMode
        get() = cursorProp.onelineScrollMode
        set(value) {
            cursorProp.onelineScrollMode = value
        }

    override var onePageScrollMode: OnePageScrollMode
        get() = cursorProp.onePageScrollMode
        set(value) {
            cursorProp.onePageScrollMode = value
        }
    /**
     * Stores both margins and logs them; the cursor is redrawn right away only when it is not
     * hidden.
     */
    override fun setCursorTraceMarin(top: Int, bottom: Int) {
        cursorProp.cursorTraceMarginTop = top
        cursorProp.cursorTraceMarginBottom = bottom
        Logger.getInstance().i("xmlscore", "setCursorTraceMarin $top $bottom")
        if (!isCursorHide) safeAction { showCursor() }
    }

    /**
     * The colour lives on DrawItem rather than on this view, so every reader of
     * DrawItem.defaultColor sees the change. A full reload runs only if a score is loaded.
     */
    override var fgColor: Int
        get() = DrawItem.defaultColor
        set(value) {
            if (DrawItem.defaultColor != value) {
                DrawItem.defaultColor = value
                if (score != null) {
                    safeReloadAll("set fgColor=$fgColor")
                }
            }
        }

    /**
     * Drops the score and moves the cursor back to measure 0 before the reload, so the rebuilt
     * view starts empty.
     */
    override fun cleanXmlScore() {
        score = null
        cursorMeasureIdx = 0
        cursorNn = 0
        cursorPercent = 0.0
        safeReloadAll("cleanXmlScore")
    }

    /**
     * The drawing properties below read defaults and ignore writes when no score or drawing data
     * exists.
     */
    override var drawingTool: DrawingTool
        get() = score?.drawingData?.drawingTool ?: DrawingTool.Pen
        set(value) {
            score?.drawingData?.drawingTool = value
        }
    override var drawingLineW: Double
        get() = score?.drawingData?.lineWidth ?: 1.0
        set(value) {
            score?.drawingData?.lineWidth = value
        }

    /**
     * The setter refreshes the drawing view even when there is no score to take the data.
     */
    override var drawingData: String
        get() = score?.drawingData?.getDrawingData() ?: ""
        set(data) {
            score?.drawingData?.setDrawingData(data)
            updateDrawingView()
        }

    override var drawingColor: Int
        get() = score?.drawingData?.curColor ?: 0xFFFF0000.toInt()
        set(value) {
            score?.drawingData?.curColor = value
        }

    fun updateDrawingView()

    /**
     * Stores the instrument transposition and derives the target key from it with
     * calcTransposeFifths. It then transposes, reloads fully and returns the transposeKey result;
     * without a score it returns 0 and does nothing.
     */
    override fun setTransposingInstrumentFifths(fifths: Int): Int = score?.let {
        it.prop.instrumentFifths = fifths
        val f = it.calcTransposeFifths()
        val ret = score?.transposeKey(f, null)
        safeReloadAll("setTransposingInstrumentFifths $fifths")
        ret ?: 0
    } ?: 0

    /**
     * Returns 0 without a reload when there is no score or when both arguments are null.
     */
    override fun transposeKey(fifths: Int?, key: Int?): Int {
        if (score == null) {
            return 0
        }
        if (fifths == null && key == null) {
            return 0
        }
        // A given fifths becomes the stored target, and the value actually used is recomputed by
        // calcTransposeFifths. When only key is given, fifths stays null and the key alone drives
        // the transposition.
        val toFifths = if (fifths != null) {
            score!!.prop.transposeToFifths = fifths
            score!!.calcTransposeFifths()
        } else
            fifths
        val ret = score!!.transposeKey(toFifths, key)
        // Every call that reaches this point rebuilds the whole layout, even if the key did not
        // change.
        safeReloadAll("transposeKey $fifths $key")
        return ret
    }

    /**
     * Normal colours the measure bodies, and HeadTail also passes a separate head/tail colour. Any
     * other style changes nothing, but page lines are still reloaded.
     */
    override fun highlightMeasures(measureIdxs: IntRange, style: HighLightStyle) {
        score?.let {
            safeAction {
                when (style) {
                    is HighLightStyle.Normal -> it.hilightMeasures(measureIdxs, style.bodyColor)
                    is HighLightStyle.HeadTail -> it.hilightMeasures(
                        measureIdxs,
                        style.bodyColor,
                        style.headTailColor
                    )
                    else -> {}
                }
                reloadPageLines("highlightMeasures")
            }
        }
    }

    override fun cleanHighlight() {
        score?.let {
            safeAction {
                it.clearHilightMeasures()
                reloadPageLines("cleanHighlight")
            }
        }
    }

    /**
     * The measure-based overload passes percentX as an offset ratio, while the element-based
     * overload below passes offsetX under its own name; both only reload page lines.
     */
    override fun addAdditionNote(mm: Int, noteValue: Int, color: Int, percentX: Double) {
        score?.let {
            safeAction {
                it.addAdditionNoteMm(mm, noteValue, color, offsetRatio = percentX)
                reloadPageLines("addAdditionNote mm:$mm")
            }
        }
    }

    override fun addAdditionNote(elemId: String, noteValue: Int, color: Int, offsetX: Double) {
        score?.let {
            safeAction {
                it.addAdditionNote(elemId, noteValue, color, offsetX = offsetX)
                reloadPageLines("addAdditionNote elemId:$elemId")
            }
        }
    }

    override fun removeAdditionNote(elemId: String) {
        score?.let {
            safeAction {
                it.removeAdditionNote(elemId)
                reloadPageLines("removeAdditionNote elemId:$elemId")
            }
        }
    }

    /**
     * A single measure is wrapped in a list so it shares the list removal path;
     * removeAllAdditionNotes calls the same function with no argument.
     */
    override fun removeAdditionNote(mm: Int) {
        score?.let {
            safeAction {
                it.removeAdditionNote(listOf(mm))
                reloadPageLines("removeAdditionNote mm:$mm")
            }
        }
    }

    override fun removeAdditionNotes(mmList: List<Int>) {
        score?.let {
            safeAction {
                it.removeAdditionNote(mmList)
                reloadPageLines("removeAdditionNotes")
            }
        }
    }

    override fun removeAllAdditionNotes() {
        score?.let {
            safeAction {
                it.removeAdditionNote()
                reloadPageLines("removeAllAdditionNotes")
            }
        }
    }

    /**
     * Returns 0 when no score is loaded.
     */
    override fun getAdditionNotes(elemId: String): Int = score?.getAdditionNotes(elemId) ?: 0

    override fun resetAllNotesStyle() {
        score?.let {
            safeAction {
                it.resetNoteStyle()
                reloadPageLines("resetAllNotesStyle")
            }
        }
    }

    override fun resetNotesStyle(mmList: List<Int>) {
        score?.let {
            safeAction {
                it.resetNoteStyle(mmList)
                reloadPageLines("resetNotesStyle mmList:$mmList")
            }
        }
    }

    override fun setNoteStyle(elemId: String, color: Int?) {
        score?.let {
            safeAction {
                it.setNoteStyle(elemId, color)
                reloadPageLines("setNoteStyle")
            }
        }
    }

    /**
     * This and the next three commands parse JSON in the score. They rebuild the layout only when
     * the score function returns true, so a false result leaves the view as it is.
     */
    override fun setNoteResults(json: String) {
        score?.let {
            safeAction {
                if (it.setNoteResults(json)) {
                    safeReloadAll("setNoteResults")
                }
            }
        }
    }

    override fun addStuckedChords(json: String) {
        score?.let {
            safeAction {
                if (it.addStuckedChords(json)) {
                    safeReloadAll("addStuckedChords")
                }
            }
        }
    }

    override fun showMessies(json: String) {
        score?.let {
            safeAction {
                if (it.showMessies(json)) {
                    safeReloadAll("showMessies")
                }
            }
        }
    }

    override fun showAutoTech(show: Boolean) {
        score?.let {
            safeAction {
                if (it.showAutoTech(show)) {
                    safeReloadAll("showAutoTech")
                }
            }
        }
    }

    override fun setRestNoteColor(color: Int?) {
        score?.let {
            safeAction {
                it.setRestNoteColor(color)
                reloadPageLines("setRestNoteColor")
            }
        }
    }

    override fun setTieEndColor(color: Int?) {
        score?.let {
            safeAction {
                it.setTieEndColor(color)
                reloadPageLines("setTieEndColor")
            }
        }
    }

    /**
     * Only records the loop parameters; nothing is redrawn until showLoopA, showLoopB or another
     * reload.
     */
    override fun setLoopParam(style: LoopStyle, fromMm: Int, toMm: Int, percent: Double?) {
        score?.let {
            it.setLoopParam(style, fromMm, toMm, percent)
        }
    }

    /**
     * Page lines are reloaded only when setLoopA reports a change; showLoopB below follows the
     * same rule.
     */
    override fun showLoopA(fromMm: Int, toMm: Int, percent: Double?) {
        score?.let {
            if (it.setLoopA(fromMm, toMm, percent)) {
                reloadPageLines("showLoopA")
            }
        }
    }

    override fun showLoopB(fromMm: Int, toMm: Int, percent: Double?) {
        score?.let {
            if (it.setLoopB(fromMm, toMm, percent)) {
                reloadPageLines("showLoopB")
            }
        }
    }

    override fun cleanLoop() {
        // Restores next-line preview to the repeat setting before clearing; the reload runs even
        // without a score.
        cursorProp.autoPreviewNextLine = enablePreviewRepeat
        score?.let {
            it.cleanLoop()
        }
        reloadPageLines("cleanLoop")
    }

    /**
     * Effective line height is the base height times zoom, for example 10.0 * 1.5 gives 15.0; it
     * is 0.0 without a score.
     */
    override val lineH: Double
        get() = (score?.prop?.let { it.lineH * it.zoom } ?: 0.0)
    override val measureCount: Int
        get() = score?.measureCount() ?: 0

    override fun setXmlScore(scoreData: MusScoreData, binData: String?) {
        // The old score's drawing data loses its onChangeState listener before being replaced, so
        // it no longer reports to this view.
        score?.drawingData?.let {
            it.onChangeState = null
        }
        val scr = MusScore(scoreData, binData)
        // The jianpu mode is applied before the score is assigned and laid out, so the first full
        // reload already uses it.
        scr.showJianpu(scoreMode)
        score = scr
        safeReloadAll("setXmlScore")
        scrollTo(0, 0)
    }

    /**
     * Ignored when no score is loaded; a later setXmlScore starts without this MIDI data.
     */
    override fun setMidiData(midiData: MusMidiData) {
        score?.prop?.midiData = midiData
    }

    /**
     * Copies the view's harmony flag and settings into the score prop; it triggers no reload.
     */
    fun setPropParam() {
        score?.let {
            it.prop.isShowHarmony = isShowHarmony
            it.prop.scoreSettings = scoreSettings
        }
    }

    override fun showTracks(tracks: List<Int>) {
        score?.let {
            it.showTracks(tracks)
            safeReloadAll("showTracks $tracks")
        }
    }
    override fun showAllTracks() {
        score?.let {
            // Passing null selects all tracks, which is the only difference from showTracks.
            it.showTracks(null)
            safeReloadAll("showAllTracks")
        }
    }

    override fun setTrackStyle(tracks: List<Int>, color: Int?) {
        if (score != null) {
            safeAction {
                score?.setTrackStyle(tracks, color)
                safeReloadAll("setTrackStyle")
            }
        }
    }

    /**
     * Null when there is no score or the data has no tracks. The list follows the tracks map's
     * iteration order, one TrackInfo per entry.
     */
    override val tracks: List<IScoreView.TrackInfo>?
        get() = score?.prop?.score?.let { sd ->
            sd.tracks?.entries?.let {
                val ret = ArrayList<IScoreView.TrackInfo>(it.size)
                for (entry in it) {
                    ret.add(IScoreView.TrackInfo(entry.key, entry.value))
                }
                ret
            }
        }

    /**
     * Maps each key signature's fifths count (-7 to 7, 15 entries) to its major and relative minor
     * names. A new list is built on every access.
     */
    override val allKeys: List<IScoreView.KeyInfo>
        get() = listOf(
            IScoreView.KeyInfo(-7, "Cb major, ab minor"),
            IScoreView.KeyInfo(0, "C major, a minor"), IScoreView.KeyInfo(7, "C# major, a# minor"),
            IScoreView.KeyInfo(-5, "Db major, bb minor"), IScoreView.KeyInfo(2, "D major, b minor"),
            IScoreView.KeyInfo(-3, "Eb major, c minor"), IScoreView.KeyInfo(4, "E major, c# minor"),
            IScoreView.KeyInfo(-1, "F major, d minor"), IScoreView.KeyInfo(6, "F# major, d# minor"),
            IScoreView.KeyInfo(-6, "Gb major, eb minor"), IScoreView.KeyInfo(1, "G major, e minor"),
            IScoreView.KeyInfo(-4, "Ab major, f minor"), IScoreView.KeyInfo(3, "A major, f# minor"),
            IScoreView.KeyInfo(-2, "Bb major, g minor"), IScoreView.KeyInfo(5, "B major, g# minor")
        )

    override val scoreLayout: ScoreLayout?
        get() = score?.getScoreInfo()
    override fun startDrawing(value: Boolean) {
        score?.isDrawing = value
    }

    override fun undoDrawing() {
        // The drawing view is refreshed only when undo reports success; redo below works the same
        // way.
        if (score?.drawingData?.undo() ?: false) {
            updateDrawingView()
        }
    }

    override fun redoDrawing() {
        if (score?.drawingData?.redo() ?: false) {
            updateDrawingView()
        }
    }

    /**
     * Refreshes the drawing view even when there was nothing to clear.
     */
    override fun clearDrawingData() {
        score?.drawingData?.clearDrawingData()
        updateDrawingView()
    }

    override fun getElemInfo(elemId: String): IScoreView.ElemInfo? {
        // Converts the score's element info into the interface type, keeping measure, column, step
        // and alter; null when the score or element is missing.
        return score?.getElemInfo(elemId)?.let { IScoreView.ElemInfo(it.mm, it.col, it.step, it.alter) }
    }

    override fun getElemColor(elemId: String): Int? = score?.getElemColor(elemId)

    override fun dumpDrawGroups() {
        score?.dumpDrawGroups()
    }

    override fun getMeasureIdx(x: Float, y: Float): Triple<Int, Int, Double>? {
        return score?.getMeasureIdx(x, y)
    }

    fun showCursor()

    var cursorTick: Int?

    override fun moveCursor(measureIdx: Int, percent: Double, fromMm: Int?, fromNn: Int?, tick: Int?): Boolean {
        return localMoveCursor(measureIdx, null, percent, fromMm, fromNn, tick)
    }

    override fun moveCursor(measureIdx: Int, nn: Int, percent: Double, fromMm: Int?, fromNn: Int?, tick: Int?): Boolean {
        return localMoveCursor(measureIdx, nn, percent, fromMm, fromNn, tick)
    }

    override fun setCursorType(type: CursorType, value: Int?) {
        cursorView.setCursorType(type, value)
    }

    val cursorView: CursorView

    val onelineHeadView: OnelineHeadView

    override var cursorProp: IScoreView.CursorProp
    /**
     * All cursor fields are stored before showCursor runs, so it reads the new position. Without a
     * score it returns false and changes nothing; the return inside let exits the whole function
     * with true.
     */
    fun localMoveCursor( measureIdx: Int, nn: Int?, percent: Double, fromMm: Int?, fromNn: Int?, tick: Int?): Boolean {
        return score?.let {
            cursorMeasureIdx = measureIdx
            cursorNn = nn
            cursorPercent = percent
            cursorFromMm = fromMm
            cursorFromNn = fromNn
            cursorTick = tick
            safeAction {
                showCursor()
            }
            return true
        } ?: false
    }

    override val scoreData: MusScoreData?
        get() = score?.prop?.score

    override var scoreScale: Double
        get() = score?.prop?.scaleLineH ?: 1.0
        set(value) {
            score?.let { scr ->
                if ((100 * scr.prop.scaleLineH).toInt() != (100 * value).toInt()) {
                    scr.zoomScore(value)
                    safeReloadAll("scoreScale $value")
                }
            }
        }

    /**
     * A second begin only logs an error; holds do not nest, so a single endHoldRefresh closes them
     * all.
     */
    override fun beginHoldRefresh() {
        if (stopRefresh) {
            Logger.getInstance().e("xmlscore", "should call endHoldRefresh before beginHoldRefresh")
        }
        stopRefresh = true
    }

    /**
     * Logs when no hold was open but still finishes the batch. A pending full reload takes
     * priority over a page reload, and at most one runs.
     */
    override fun endHoldRefresh() {
        if (!stopRefresh) {
            Logger.getInstance().e("xmlscore", "should call beginHoldRefresh before endHoldRefresh")
        }
        stopRefresh = false
        if (needReloadAll) {
            safeReloadAll("endHoldRefresh done")
        } else if (needReloadPages) {
            reloadPageLines("endHoldRefresh done")
        }
        needReloadAll = false
        needReloadPages = false
    }

    /**
     * Same finish as endHoldRefresh, but stopRefresh is set and cleared around the action without
     * checking for an already open hold.
     */
    override fun holdRefresh(action: () -> Unit) {
        stopRefresh = true
        action()
        stopRefresh = false
        if (needReloadAll) {
            safeReloadAll("holdRefresh done")
        } else if (needReloadPages) {
            reloadPageLines("holdRefresh done")
        }
        needReloadAll = false
        needReloadPages = false
    }

}
