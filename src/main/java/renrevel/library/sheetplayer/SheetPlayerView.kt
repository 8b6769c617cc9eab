/*
 * Fills the frame with the score library's view and turns ISheetView calls into that view's
 * setters. It keeps a copy of most settings in scoreState (player-facing flags, loop, zoom) and
 * viewState (display options). The copies matter because a new score drops score-bound settings,
 * which loadScore re-applies through applyViewState. Note ids from the player are indices into the
 * MIDI events parsed with the score, and elemIds turns them into the score's element ids for
 * colouring and extra notes. Loop A-B runs a step machine in scoreState.loopABStep: 0 off, 1
 * waiting for A, 2 A placed, 3 both placed.
 */
package renrevel.library.sheetplayer

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.galnero.xmlscore.midi.MusMidiData
import com.galnero.xmlscore.model.MusScoreData
import com.galnero.xmlscore.view.AndroidScoreView
import com.galnero.xmlscore.view.IScoreView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.lang.ref.WeakReference

/**
 * The player's score view: an ISheetView over the score library's AndroidScoreView. The attached
 * player hands it the score when it is Prepared and moves its cursor; taps, zoom and loop A-B on
 * the score come back as the ISheetView callbacks and the player calls they imply.
 */
class SheetPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), ISheetView, IStateCallback, ICursorCallback,
    IScoreView.IScoreViewStateCallback {

    /**
     * Always present, and added in init to fill the frame; every drawing, scroll and cursor call
     * ends here.
     */
    val scoreView = AndroidScoreView(context)
    /**
     * Public and replaceable. loopABOff swaps in a new loopABData, so code must not hold on to the
     * old one.
     */
    var scoreState = ScoreState()
    /**
     * Display settings mirrored from the setters. init reads displayMode, and applyViewState reads
     * the score-bound ones.
     */
    private val viewState = ScoreViewState()
    /**
     * Used only to turn tonality names into the integer that transposeKey takes.
     */
    private val viewInterface = SheetPlayerViewInterface()
    /**
     * Null until attachPlayerNoCallback runs; every player call here is skipped while it is null.
     */
    private var player: SheetPlayer? = null
    /**
     * Reset on each load. It is null when the player has no MIDI JSON or the JSON fails to parse,
     * and then every note-id method does nothing.
     */
    private var midiData: MusMidiData? = null
    /**
     * Only disableLoopABCallback sets this, and nothing here clears it, so loop notifications stop
     * for the life of the view.
     */
    private var loopABCallbackDisabled = false
    /**
     * Made on the first setShowMask call and reused after that.
     */
    private var maskView: ImageView? = null

    /**
     * Held weakly, so the view does not keep the callback reachable.
     */
    internal var clickCallback: WeakReference<ISheetViewClickCallback>? = null
    /**
     * Set in this class only when the user zooms.
     */
    internal var userInTouchUp = false
    private var loadCallback: ILoadCallback? = null
    private var loopCallback: ILoopCallback? = null
    private var sheetViewStateCallback: ISheetViewStateCallback? = null
    private var drawingStateCallback: IDrawingStateCallback? = null
    private var cursorStateCallback: ICursorStateCallback? = null
    private var chordPlacedToCallback: IChordPlacedToCallback? = null
    private var maskImageClickCallback: IMaskImageClickCallback? = null
    private var messyCallback: IMessyCallback? = null
    private var phraseSelectedCallback: IPhraseSelectedCallback? = null
    private var stuckModeRemindPosCallback: IStuckModeRemindPosCallback? = null
    private var trialMeasuresCallback: ITrialMeasuresCallback? = null
    private var viewportscaleChangedCallback: IViewportscaleChangedCallback? = null

    /**
     * The score view reports taps, zoom, loop and drawing changes back to this object, and starts
     * in viewState's default display mode.
     */
    init {
        addView(scoreView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        scoreView.setScoreViewCallback(this)
        scoreView.displayMode = viewState.displayMode
    }

    // ---- player ----

    fun attachPlayer(player: SheetPlayer) {
        // attachPlayer also registers for state and cursor events, so a later Prepared reloads the
        // score and the player drives the cursor. attachPlayerNoCallback on its own only links and
        // loads.
        attachPlayerNoCallback(player)
        player.addStateCallback(this)
        player.setCursorCallback(this)
    }

    fun attachPlayerNoCallback(player: SheetPlayer) {
        this.player = player
        // onState reloads only on Prepared, so a player that is already ready is loaded at once
        // instead of waiting.
        if (player.isReady()) loadFromPlayer(player)
    }

    fun disableLoopABCallback() {
        loopABCallbackDisabled = true
    }

    private fun loadFromPlayer(player: SheetPlayer) {
        // The track count is stored before the score loads, so it is current when the render
        // callback fires.
        scoreState.trackCount = player.getAllTrackCount()
        loadScore(player.getXmlData(), player.getCurLang(), player.midiJson)
    }

    /** The score (and its MIDI events, which name the notes' ids) as the player hands them over. */
    internal fun loadScore(xml: String?, lang: String?, midiJson: String?) {
        // Null or empty XML leaves the current score and MIDI data untouched.
        if (xml.isNullOrEmpty()) return
        scoreView.setXmlScore(MusScoreData.load(xml), lang)
        // The MIDI data is replaced, not merged. A missing or unparsable MIDI JSON clears the old
        // data, and the parse error is swallowed so the score still shows.
        midiData = midiJson?.let { runCatching { MusMidiData.load(it) }.getOrNull() }
        midiData?.let { scoreView.setMidiData(it) }
        // Settings are re-applied after setXmlScore and before onRenderFinish, so listeners see
        // the score with the current look.
        applyViewState()
        loadCallback?.onRenderFinish()
    }

    /** Score-bound settings are dropped with the old score: they go again to the new one. */
    private fun applyViewState() = scoreView.holdRefresh {
        // jianpuMode is used as a ScoreMode ordinal; a value outside that enum's range throws.
        scoreView.scoreMode = IScoreView.ScoreMode.values()[scoreState.jianpuMode]
        scoreView.isShowMeasureNum = viewState.isShowMeasureNum
        scoreView.isCursorHide = viewState.isCursorHide
        scoreView.uniformOneLine = viewState.uniformOneLine
        scoreView.staffBgColor = viewState.staffBgColor
        scoreView.previewRepeatColor = viewState.previewRepeatColor
        scoreView.setRestNoteColor(viewState.restNoteColor)
        scoreView.setTieEndColor(viewState.tieEndColor)
        scoreView.setLoopParam(scoreState.loopABData.style, scoreState.loopABData.bodyColor,
            scoreState.loopABData.borderColor, scoreState.loopABData.bodyMargin)
        // A negative enabledTrack means all tracks, and then no track call is made.
        if (viewState.enabledTrack >= 0) scoreView.showTracks(listOf(viewState.enabledTrack))
    }

    override fun onState(state: EPlayState) {
        // Only Prepared triggers a reload from the player's current data.
        if (state == EPlayState.Prepared) player?.let { loadFromPlayer(it) }
    }

    override fun onStateWithLyric(state: EPlayState) {}

    override fun onCursor(measure: Int, index: Int, progress: Double) {
        // Player cursor events go through showCursor, so the cursor state callback fires for them
        // too.
        showCursor(measure, index, progress)
    }

    // The player scrolls the view itself (scrollToMeasureAndIndex and the like).
    override fun onScroll(x: Int, y: Int, duration: Int) {}
    override fun onScrollByMeasure(fromMeasure: Int, toMeasure: Int, x: Int, y: Int, duration: Int) {}
    override fun onScrollFromTo(fromX: Int, fromY: Int, fromPage: Int, toX: Int, toY: Int, toPage: Int, duration: Int, measure: Int, index: Int) {}
    override fun onScrollTo(x: Int, y: Int, page: Int, duration: Int, measure: Int, index: Int) {}

    // ---- score view callbacks ----

    override fun didChangeZoom(scaleValue: Double) {
        // With zoom turned off, the pinch is undone by putting back the stored zoom, and no
        // callback fires.
        val zoomData = scoreState.zoomData
        if (!zoomData.canZoom) {
            scoreView.scoreScale = zoomData.zoom
            return
        }
        // The stored zoom is what a later pinch, made while zoom is disabled, snaps back to. The
        // same value is passed twice to onScaleChanged.
        zoomData.zoom = scaleValue
        scoreState.isChangeZoom = true
        userInTouchUp = true
        sheetViewStateCallback?.didChangeZoom(scaleValue.toFloat())
        viewportscaleChangedCallback?.onScaleChanged(scaleValue, scaleValue)
        GlobalScope.launch(Dispatchers.Main) { resetZoomAfterDelay() }
    }

    override fun didChangeCursor(idx: Int?, line: Int?) {
        // A null index or line means the tap hit no note. Only the delayed click notification may
        // run, and the player is not moved.
        if (idx == null || line == null) {
            if (!scoreState.userClickDisabled) GlobalScope.launch(Dispatchers.Main) { notifyClickCallbackAfterDelay() }
            return
        }
        // Seeking and click reporting are gated separately, so a view can report taps without
        // letting them move playback.
        if (!scoreState.userSeekDisabled) {
            player?.placeTo(idx, line, false)
            chordPlacedToCallback?.onChordPlacedTo(idx, line)
        }
        if (!scoreState.userClickDisabled) GlobalScope.launch(Dispatchers.Main) { notifyCursorClickCallbackAfterDelay() }
    }

    override fun didChangeDrawingState(canUndo: Boolean, canRedo: Boolean, canClear: Boolean) {
        // The drawing flag is read from the loaded score, and is false when no score is loaded.
        drawingStateCallback?.onDrawingStateUpdate(scoreView.score?.isDrawing == true, canUndo, canRedo)
    }

    override fun didTouchButton(buttonName: String, id: Int) {
        // Only the button named selmessy is handled; any other name is ignored.
        if (buttonName == "selmessy") messyCallback?.onMessySelected(id)
    }

    override fun didChangeLoopAB(aLineIndex: Int?, aColIndex: Int?, bLineIndex: Int?, bColIndex: Int?) {
        // Example: a tap at A gives step 2 and ClickA. A tap at B gives step 3, the player loop
        // and ClickB. Moving a marker afterwards arrives with the step already 3, so it counts as
        // a drag.
        val data = scoreState.loopABData
        // Without an A position there is nothing to place, so the event is dropped.
        if (aLineIndex == null || aColIndex == null) return
        if (bLineIndex == null || bColIndex == null) {
            data.startMeasure = aLineIndex
            data.startNote = aColIndex
            scoreState.loopABStep = 2
            notifyLoop(ELoopState.ClickA)
            return
        }
        val dragged = scoreState.loopABStep >= 3
        // When dragging is off for the current play state, the markers are redrawn from the stored
        // positions, and the player and listeners are left alone.
        if (dragged && !loopABDragEnabled()) {
            loopABMeasureAndIndex(data.startMeasure, data.startNote, data.endMeasure, data.endNote)
            return
        }
        data.startMeasure = aLineIndex
        data.startNote = aColIndex
        data.endMeasure = bLineIndex
        data.endNote = bColIndex
        scoreState.loopABStep = 3
        // The player takes both measures first and then both notes, unlike this view's
        // loopABMeasureAndIndex.
        player?.loopABMeasureAndIndex(data.startMeasure, data.endMeasure, data.startNote, data.endNote)
        notifyLoop(if (dragged) ELoopState.DragEnd else ELoopState.ClickB)
    }

    /**
     * No player counts as stopped, and so does any state other than Playing and Paused.
     */
    private fun loopABDragEnabled() = when (player?.getState()) {
        EPlayState.Playing -> scoreState.loopABDragEnabledWhilePlaying
        EPlayState.Paused -> scoreState.loopABDragEnabledWhilePaused
        else -> scoreState.loopABDragEnabledWhileStopped
    }

    private fun notifyLoop(state: ELoopState) {
        if (!loopABCallbackDisabled) loopCallback?.onStateChange(state)
    }

    // ---- members called outside ISheetView ----

    var enabledTrack: Int
        get() = viewState.enabledTrack
        /**
         * A plain setter would compile to setEnabledTrack(int) and clash with the ISheetView
         * method of that name. It therefore gets another JVM name and forwards to that method.
         */
        @JvmName("setEnabledTrackValue") set(value) = setEnabledTrack(value)

    fun scrollToMeasureAndIndex(measure: Int, index: Int, offset: Int) {
        // Turning auto scroll off blocks this for every caller, including the ISheetView scroll
        // methods that route here.
        if (scoreState.autoScrollDisabled) return
        // With no layout, or a measure outside it, the view stays where it is.
        val info = scoreView.scoreLayout?.measures?.getOrNull(measure) ?: return
        // Example: left 100, note column 2 at 40.0 and scale 1.5 give x = 160. A missing column
        // falls back to the measure's left edge.
        val x = info.pos.left + (info.noteCols?.getOrNull(index) ?: 0.0) * info.scale
        // Only the one-line mode scrolls sideways to the note. The other modes scroll to the
        // measure's top and ignore the index.
        if (scoreView.displayMode == IScoreView.DisplayMode.OneLine) {
            scoreView.scrollTo(x.toInt() + offset, 0, true)
        } else {
            scoreView.scrollTo(0, info.pos.top + offset, true)
        }
    }

    fun scrollFromMeasureAndIndexToMeasureAndIndex(fromMeasure: Int, fromIndex: Int, fromOffset: Int, toMeasure: Int, toIndex: Int, toOffset: Int) {
        // Goes straight to the target; the from position plays no part.
        scrollToMeasureAndIndex(toMeasure, toIndex, toOffset)
    }

    fun changeTonality(tonality: String?) {
        // Null is stored as an empty string but passed on as a null key.
        scoreState.tonality = tonality ?: ""
        scoreView.transposeKey(tonality?.let { viewInterface.transfromStringToInt(it) }, null)
    }

    fun showCursorLine(show: Boolean) = setCursorVisibility(show)

    fun setCursorStateCallback(callback: ICursorStateCallback?) {
        cursorStateCallback = callback
    }

    fun setLoopABDragEnabledWhilePaused(enabled: Boolean) {
        scoreState.loopABDragEnabledWhilePaused = enabled
    }

    fun setLoopABDragEnabledWhilePlaying(enabled: Boolean) {
        scoreState.loopABDragEnabledWhilePlaying = enabled
    }

    /** Note ids ("3,7,12") are the indices of the score's MIDI events; each stands for its elements. */
    private fun elemIds(ids: String?): List<String> = ids.orEmpty().split(",")
        .flatMap { id -> id.trim().toIntOrNull()?.let { midiData?.events?.getOrNull(it)?.elem_ids } ?: emptyList() }

    /**
     * Example for elemIds: "3, x,99" with ten events gives the element ids of event 3 only. Bad
     * numbers, missing events and events without elements add nothing, and null or empty text
     * gives an empty list.
     */
    fun setNoteColor(ids: String?, color: Int, correct: Boolean) = scoreView.setNotesStyle(elemIds(ids), color, correct)

    fun removeNoteColor(ids: String?) = scoreView.holdRefresh { elemIds(ids).forEach { scoreView.setNoteStyle(it, null) } }

    /**
     * The stored disabled colour is in #RRGGBBAA order, so rgba turns it into the Android order
     * first.
     */
    fun setDisabledNotesColor(ids: String?) = scoreView.setNotesStyle(elemIds(ids), rgba(scoreState.disabledIdColor), false)

    /**
     * Fast and slow notes differ only in the offset passed to addAdditionNote.
     */
    fun addFastNotes(ids: String?, color: Int) = addNotes(ids, color, -0.5)

    fun addSlowNotes(ids: String?, color: Int) = addNotes(ids, color, 0.5)

    private fun addNotes(ids: String?, color: Int, offset: Double) = scoreView.holdRefresh {
        val events = midiData?.events ?: return@holdRefresh
        // The ids are parsed here rather than through elemIds, because each event's pitch is
        // needed as well as its elements.
        for (i in ids.orEmpty().split(",").mapNotNull { it.trim().toIntOrNull() }) {
            val event = events.getOrNull(i) ?: continue
            // event is the MIDI message [status, pitch, velocity]; the extra note sits at its pitch
            val pitch = event.event.getOrNull(1) ?: continue
            // Every element of the event gets its own extra note at the same pitch.
            event.elem_ids?.forEach { scoreView.addAdditionNote(it, pitch, color, offset) }
        }
    }

    fun removeAddNotes(ids: String?) = scoreView.holdRefresh { elemIds(ids).forEach { scoreView.removeAdditionNote(it) } }

    // ---- ISheetView ----

    override fun beginHoldRefresh() = scoreView.beginHoldRefresh()

    override fun endHoldRefresh() = scoreView.endHoldRefresh()

    override fun holdRefresh(block: () -> Unit) = scoreView.holdRefresh(block)

    override fun changeWxpDisplayOctaveShift(octaveShift: Int) {
        scoreView.transposeKey(null, octaveShift)
    }

    override fun changeWxpDisplayTonality(key: String?, mode: String?, shift: Int) {
        scoreState.tonality = key ?: ""
        scoreView.transposeKey(key?.let { viewInterface.transfromStringToInt(it) }, shift)
    }

    override fun clearDrawingData() = scoreView.clearDrawingData()

    override fun clearNoteIndicator() = scoreView.removeAllAdditionNotes()

    override fun clearSheetState() = scoreView.holdRefresh {
        // All four clears run in one holdRefresh block.
        scoreView.resetAllNotesStyle()
        scoreView.removeAllAdditionNotes()
        scoreView.showMessies("")
        scoreView.cleanHighlight()
    }

    override fun dropCursor() {
        // Flashing stops before the cursor goes back to measure 0, index 0.
        scoreView.stopFlashCursor()
        scoreView.moveCursor(0, 0.0, null, null, null)
    }

    override fun enablePortamento(enabled: Boolean) {
        scoreState.portamentoEnabled = enabled
    }

    override fun enablePreviewRepeat(enabled: Boolean) {
        viewState.enablePreviewRepeat = enabled
        scoreView.enablePreviewRepeat = enabled
    }

    override fun enableRest(enabled: Boolean) {
        scoreState.restEnabled = enabled
    }

    override fun exportPDF(file: File, callback: IPrintCallback?) {
        // The export result chooses the callback; with a null callback, the result is dropped.
        if (scoreView.exportPdf(file.path)) callback?.onSuccess() else callback?.onFailure()
    }

    override fun flashCursor(enabled: Boolean) {
        if (enabled) scoreView.flashCursor(500) else scoreView.stopFlashCursor()
    }

    override fun flashRepeatedError(error: String?) {
        // Each element is restyled with its own current colour, or the foreground colour when it
        // has none, with the flag set to true.
        elemIds(error).forEach { scoreView.setNotesStyle(listOf(it), scoreView.getElemColor(it) ?: scoreView.fgColor, true) }
    }

    override fun getDrawingColor(): Int = scoreView.drawingColor

    override fun getDrawingData(): String = scoreView.drawingData

    override fun getDrawingLineWidth(): Double = scoreView.drawingLineW

    override fun getDrawingTool(): IScoreView.DrawingTool = scoreView.drawingTool

    override fun getJianpuMode(): Int = scoreState.jianpuMode

    /**
     * Maps by ordinal, so ESingMode and JianpuSingMode must list their modes in the same order.
     * setJianpuSingMode relies on the same order.
     */
    override fun getJianpuSingMode(): ESingMode = ESingMode.values()[scoreView.jianpuSingMode.ordinal]

    override fun getLoopABDragEnabledWhileStopped(): Boolean = scoreState.loopABDragEnabledWhileStopped

    /**
     * Returns 0 before a layout exists.
     */
    override fun getPageCount(): Int = scoreView.scoreLayout?.pages?.size ?: 0

    override fun getXmlScoreBuildVersion(): Int = scoreView.build

    /**
     * False when no score is loaded.
     */
    override fun isAutoFingerSupported(): Boolean = scoreView.scoreData?.autofinger == true

    override fun isCovered(): Boolean = scoreState.covered

    override fun isLoaded(): Boolean = scoreView.scoreData != null

    override fun isLocked(): Boolean = scoreState.locked

    /**
     * True from loopABOn onwards, even before A is placed.
     */
    override fun isLoopABOn(): Boolean = scoreState.loopABStep > 0

    override fun isShowSingRhythm(): Boolean = scoreView.isShowSingRhythm

    override fun isSingleLineMode(): Boolean = scoreState.singleLine

    override fun loopABMeasure(startMeasure: Int, endMeasure: Int) {
        // Example: an end measure with four note columns ends the loop at index 3. No layout, no
        // measure or no columns give index 0.
        val lastNote = scoreView.scoreLayout?.measures?.getOrNull(endMeasure)?.noteCols?.lastIndex ?: 0
        loopABMeasureAndIndex(startMeasure, 0, endMeasure, maxOf(lastNote, 0))
    }

    override fun loopABMeasureAndIndex(startMeasure: Int, startIndex: Int, endMeasure: Int, endIndex: Int) {
        val data = scoreState.loopABData
        // The positions are stored even for a negative start. That case then only clears the drawn
        // loop and leaves loopABStep as it was.
        data.startMeasure = startMeasure
        data.startNote = startIndex
        data.endMeasure = endMeasure
        data.endNote = endIndex
        if (startMeasure < 0) {
            scoreView.cleanLoop()
            return
        }
        // Draws both markers without calling the player or notifying, which is why didChangeLoopAB
        // can use it to undo a refused drag.
        scoreView.cleanLoop()
        scoreView.startLoopMode(true)
        scoreView.showLoopA(startMeasure, startIndex, null)
        scoreView.showLoopB(endMeasure, endIndex, null)
        scoreState.loopABStep = 3
    }

    override fun loopABOff() {
        scoreView.startLoopMode(false)
        scoreView.cleanLoop()
        scoreState.loopABStep = 0
        // The fresh loop data keeps only style, colours and margin, so the old positions do not
        // survive.
        scoreState.loopABData = CCLoopABData(style = scoreState.loopABData.style,
            bodyColor = scoreState.loopABData.bodyColor, borderColor = scoreState.loopABData.borderColor,
            bodyMargin = scoreState.loopABData.bodyMargin)
        notifyLoop(ELoopState.Off)
    }

    override fun loopABOn() {
        // Acts as a toggle: when a loop is on, this turns it off instead.
        if (isLoopABOn()) {
            loopABOff()
            return
        }
        scoreView.startLoopMode(true)
        scoreState.loopABStep = 1
        notifyLoop(ELoopState.Init)
    }

    override fun moveToNextChord() {
        player?.moveToNextChord()
    }

    override fun onStuckModeRemind(stars: Int, measure: Int, index: Int) {
        // The cursor moves first, so the reported rectangle is the one at the remind position.
        showCursor(measure, index, 0.0)
        val c = scoreView.cursorView
        stuckModeRemindPosCallback?.onStuckModeRemindPos(measure, index, stars, scoreView.cursorPp,
            c.left, c.top, c.right, c.bottom)
    }

    override fun redoDrawing() = scoreView.redoDrawing()

    override fun undoDrawing() = scoreView.undoDrawing()

    override fun resetNoteColor() = scoreView.resetAllNotesStyle()

    override fun resetPlay() {
        // Stops the cursor, puts it back at the start and scrolls to the top.
        scoreView.stopMoveCursor()
        scoreView.moveCursor(0, 0.0, null, null, null)
        scoreView.scrollTo(0, 0, false)
    }

    /**
     * The player's pixel positions, pages and durations are not used. Each scroll is worked out
     * again from a measure and index in the current layout, so it also honours autoScrollDisabled.
     */
    override fun scrollByMeasure(fromMeasure: Int, toMeasure: Int, x: Int, y: Int, duration: Int) =
        scrollToMeasure(fromMeasure)

    override fun scrollFromTo(fromX: Int, fromY: Int, fromPage: Int, toX: Int, toY: Int, toPage: Int, duration: Int, measure: Int, index: Int) =
        scrollToMeasureAndIndex(measure, index, 0)

    override fun scrollTo(x: Int, y: Int, page: Int, duration: Int, measure: Int, index: Int) =
        scrollToMeasureAndIndex(measure, index, 0)

    override fun scrollToChord(measure: Int, index: Int, offset: Int) = scrollToMeasureAndIndex(measure, index, offset)

    override fun scrollToMeasure(measure: Int) = scrollToMeasureAndIndex(measure, 0, 0)

    override fun setAutoPlay(enabled: Boolean) {}

    override fun setAutoScale(enabled: Boolean) {
        scoreState.autoScale = enabled
    }

    override fun setAutoScrollDisabled(disabled: Boolean) {
        scoreState.autoScrollDisabled = disabled
    }

    override fun setBackgroundColor(color: Int) {
        // Colours both the frame and the score view, and keeps the colour in viewState.
        super.setBackgroundColor(color)
        viewState.bgColor = color
        scoreView.bgColor = color
    }

    override fun setBlackKeysColor(enabled: Boolean, color: String?) {
        // The colour is kept while black keys are disabled, so turning them back on reuses the
        // last one. A null colour keeps the stored one.
        scoreState.enableBlackKey = enabled
        if (color != null) scoreState.blackKeyColor = color
        scoreView.blackKeyColor = if (enabled) colorOf(scoreState.blackKeyColor) else null
    }

    override fun setChordPlacedToCallback(callback: IChordPlacedToCallback?) {
        chordPlacedToCallback = callback
    }

    override fun setComposer(composer: String?) {
        scoreState.composer = composer
    }

    override fun setCovered(covered: Boolean) {
        scoreState.covered = covered
    }

    override fun setCursorColor(color: String?) {
        // A null or empty colour is ignored. Text that Color.parseColor cannot read throws from
        // colorOf.
        colorOf(color)?.let {
            viewState.cursorColor = it
            scoreView.cursorColor = it
        }
    }

    override fun setCursorMode(mode: ECursorMode) = setShowWholeLineCursor(mode == ECursorMode.CoverLine)

    override fun setCursorTraceMarin(left: Int, right: Int) = scoreView.setCursorTraceMarin(left, right)

    override fun setCursorVisibility(visible: Boolean) {
        viewState.isCursorHide = !visible
        scoreView.isCursorHide = !visible
    }

    override fun setCursorWidth(width: Double) {
        viewState.cursorWidth = width
        scoreView.cursorWidth = width
    }

    override fun setDisplayMode(mode: IScoreView.DisplayMode) {
        // Kept in viewState so setSingleLineMode(false) can return to it.
        viewState.displayMode = mode
        scoreView.displayMode = mode
    }

    override fun setDrawCountDown(enabled: Boolean) {
        scoreState.drawCountDown = enabled
    }

    override fun setDrawingColor(color: Int) {
        scoreView.drawingColor = color
    }

    override fun setDrawingData(data: String?) {
        scoreView.drawingData = data ?: ""
    }

    override fun setDrawingLineWidth(width: Double) {
        scoreView.drawingLineW = width
    }

    override fun setDrawingStateCallback(callback: IDrawingStateCallback?) {
        drawingStateCallback = callback
    }

    override fun setDrawingTool(tool: IScoreView.DrawingTool) {
        scoreView.drawingTool = tool
    }

    override fun setEnableZoom(enabled: Boolean) {
        scoreState.zoomData.canZoom = enabled
    }

    override fun setEnabledTrack(track: Int) {
        // Recorded for applyViewState; a negative track shows all tracks.
        viewState.enabledTrack = track
        if (track < 0) scoreView.showAllTracks() else scoreView.showTracks(listOf(track))
    }

    override fun setEnabledTracks(tracks: IntArray?) {
        // Not recorded in viewState, so after the next load only enabledTrack is re-applied.
        if (tracks == null) scoreView.showAllTracks() else scoreView.showTracks(tracks.toList())
    }

    override fun setFixedHeader(fixed: Boolean) {
        scoreState.fixedHeader = fixed
    }

    override fun setForegroundColor(color: Int) {
        viewState.fgColor = color
        scoreView.fgColor = color
    }

    override fun setGrowupMessyJson(json: String?) = scoreView.showMessies(json ?: "")

    override fun setHideInfo(hide: Boolean) {
        scoreState.hideInfo = hide
        // Hiding the info also hides the composer.
        setIsShowComposer(!hide)
    }

    override fun setHideTitle(hide: Boolean) {
        scoreState.hideTitle = hide
        viewState.isShowTitle = !hide
        scoreView.isShowTitle = !hide
    }

    override fun setISheetViewClickCallback(callback: ISheetViewClickCallback?) {
        clickCallback = callback?.let { WeakReference(it) }
    }

    override fun setIsCursorTraceSuitable(suitable: Boolean) {
        viewState.isCursorTraceSuitable = suitable
        scoreView.isCursorTraceSuitable = suitable
    }

    override fun setIsShowComposer(show: Boolean) {
        viewState.isShowComposer = show
        scoreView.isShowComposer = show
    }

    override fun setIsShowHarmony(show: Boolean) {
        viewState.isShowHarmony = show
        scoreView.isShowHarmony = show
    }

    override fun setIsShowMeasureNum(show: Boolean) {
        viewState.isShowMeasureNum = show
        scoreView.isShowMeasureNum = show
    }

    override fun setIsShowMetronome(show: Boolean) {
        viewState.isShowMetronome = show
        scoreView.isShowMetronome = show
    }

    override fun setJianpuMode(mode: Int) {
        scoreState.jianpuMode = mode
        // mode must be a valid ScoreMode ordinal, or the values() indexing throws.
        viewState.scoreMode = IScoreView.ScoreMode.values()[mode]
        scoreView.scoreMode = viewState.scoreMode
    }

    override fun setJianpuSingMode(mode: ESingMode) {
        scoreView.jianpuSingMode = IScoreView.JianpuSingMode.values()[mode.ordinal]
    }

    override fun setLoadCallback(callback: ILoadCallback?) {
        loadCallback = callback
    }

    override fun setLocked(locked: Boolean) {
        scoreState.locked = locked
        // Scrolling is on only when the view is neither locked nor user-scroll-disabled. Both
        // setters recompute from both flags, so the order of calls does not matter.
        scoreView.setScrollEnabled(!locked && !scoreState.userScrollDisabled)
    }

    override fun setLoopABDragEnabledWhileStopped(enabled: Boolean) {
        scoreState.loopABDragEnabledWhileStopped = enabled
    }

    override fun setLoopABFillColor(color: String?) {
        // An empty colour keeps the stored one, but the loop look is still pushed to the score
        // view.
        colorOf(color)?.let { scoreState.loopABData.bodyColor = it }
        updateLoopParam()
    }

    override fun setLoopABLineColor(color: String?) {
        colorOf(color)?.let { scoreState.loopABData.borderColor = it }
        updateLoopParam()
    }

    override fun setLoopParam(style: IScoreView.LoopStyle, start: Int, end: Int) {
        // Here start and end are the loop's body and border colours.
        scoreState.loopABData.style = style
        scoreState.loopABData.bodyColor = start
        scoreState.loopABData.borderColor = end
        updateLoopParam()
    }

    private fun updateLoopParam() {
        val data = scoreState.loopABData
        scoreView.setLoopParam(data.style, data.bodyColor, data.borderColor, data.bodyMargin)
    }

    override fun setLoopABTipsEnabled(enabled: Boolean) {
        scoreState.loopABTipsEnabled = enabled
    }

    override fun setLoopCallback(callback: ILoopCallback?) {
        loopCallback = callback
    }

    override fun setMaskImageClickCallback(callback: IMaskImageClickCallback?) {
        maskImageClickCallback = callback
    }

    override fun setMessyCallback(callback: IMessyCallback?) {
        messyCallback = callback
    }

    override fun setMessyFinished(index: Int) {}

    override fun setNoteResult(measure: Int, index: Int, note: Int, result: Int) {}

    /**
     * A null JSON falls back to showMessies with empty text.
     */
    override fun setNoteResults(json: String?) = if (json == null) scoreView.showMessies("") else scoreView.setNoteResults(json)

    override fun setOnePageScrollMode(mode: IScoreView.OnePageScrollMode) {
        viewState.onePageScrollMode = mode
        scoreView.onePageScrollMode = mode
    }

    override fun setOnelineCursorPos(pos: Int?) {
        viewState.onelineCursorPos = pos
        scoreView.onelineCursorPos = pos
    }

    override fun setOnelineLeftMargin(margin: Int?) {
        viewState.onelineLeftMargin = margin
        scoreView.onelineLeftMargin = margin
    }

    override fun setOnelineScrolTMode(mode: IScoreView.OnelineScrollMode) {
        viewState.onelineScrollMode = mode
        scoreView.onelineScrollMode = mode
    }

    override fun setPaged(paged: Boolean) {
        scoreState.paged = paged
    }

    override fun setPhraseSelectedCallback(callback: IPhraseSelectedCallback?) {
        phraseSelectedCallback = callback
    }

    override fun setPhrasesEnabled(enabled: Boolean) {
        scoreState.phrasesEnabled = enabled
    }

    override fun setPhrasesJson(json: String?) {}

    override fun setPreviewRepeatColor(color: Int?) {
        viewState.previewRepeatColor = color
        scoreView.previewRepeatColor = color
    }

    override fun setReadingMode(enabled: Boolean) {}

    override fun setRestNoteColor(color: Int?) {
        viewState.restNoteColor = color
        scoreView.setRestNoteColor(color)
    }

    override fun setScoreBgColor(color: Int) {
        viewState.bgColor = color
        scoreView.bgColor = color
    }

    override fun setScoreBgImage(resId: Int) {
        // The image goes on the frame, and the score background turns transparent so the image
        // shows through.
        setBackgroundResource(resId)
        setScoreBgColor(Color.TRANSPARENT)
    }

    override fun setScorePadding(left: Int, top: Int, right: Int, bottom: Int) =
        scoreView.setPadding(left, top, right, bottom)

    override fun setScrollMode(mode: EScrollMode) {
        scoreState.scrollMode = mode
        // Only ByPage maps to page scrolling; every other mode scrolls smoothly.
        setOnelineScrolTMode(if (mode == EScrollMode.ByPage) IScoreView.OnelineScrollMode.Page else IScoreView.OnelineScrollMode.Smooth)
    }

    override fun setSheetViewStateCallback(callback: ISheetViewStateCallback?) {
        sheetViewStateCallback = callback
    }

    override fun setShowMask(show: Boolean) {
        // Added after the score view, so the FrameLayout draws it on top. The click listener reads
        // maskImageClickCallback at click time, so a later setter still takes effect.
        val mask = maskView ?: ImageView(context).also {
            it.scaleType = ImageView.ScaleType.FIT_XY
            it.setOnClickListener { maskImageClickCallback?.onMaskImageClick() }
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            maskView = it
        }
        mask.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowMaskImage(resId: Int) {
        // Makes sure the mask exists and is visible before the image is set.
        setShowMask(true)
        maskView?.setImageResource(resId)
    }

    override fun setShowSingRhythm(show: Boolean) {
        scoreView.isShowSingRhythm = show
    }

    override fun setShowVersion(show: Boolean) {
        viewState.isShowVersion = show
        scoreView.isShowVersion = show
    }

    override fun setShowWholeLineCursor(show: Boolean) {
        viewState.showWholeLineCursor = show
        scoreView.showWholeLineCursor = show
    }

    override fun setSingleLineMode(enabled: Boolean) {
        scoreState.singleLine = enabled
        // Turning single-line mode off returns to the mode from setDisplayMode; turning it on
        // leaves that stored mode alone.
        scoreView.displayMode = if (enabled) IScoreView.DisplayMode.OneLine else viewState.displayMode
    }

    override fun setStaffBgColor(color: Int?) {
        // viewState stores null as transparent, which applyViewState later passes on, while the
        // score view gets null now.
        viewState.staffBgColor = color ?: Color.TRANSPARENT
        scoreView.staffBgColor = color
    }

    override fun setStaffColor(color: Int) = setForegroundColor(color)

    override fun setStuckModeRemindPosCallback(callback: IStuckModeRemindPosCallback?) {
        stuckModeRemindPosCallback = callback
    }

    override fun setStuckedChords(json: String?) = scoreView.addStuckedChords(json ?: "")

    override fun setStuffBackgroundColor(color: Int) = setStaffBgColor(color)

    override fun setTieEndColor(color: Int?) {
        viewState.tieEndColor = color
        scoreView.setTieEndColor(color)
    }

    override fun setTransposition(semitones: Short) {
        scoreState.transposition = semitones
        // A semitone is seven fifths round the circle, folded into -6..6.
        val fifths = Math.floorMod(scoreView.origFifths + 7 * semitones + 6, 12) - 6
        // Example: origFifths 0 and +2 semitones give (0 + 14 + 6) mod 12 - 6 = 2. origFifths -1
        // and +1 give 12 mod 12 - 6 = -6, and origFifths 0 and -1 give 11 - 6 = 5. floorMod keeps
        // negative transpositions in range, so the results lie in -6..5.
        scoreView.transposeKey(fifths, null)
    }

    override fun setTrialFirstPage(enabled: Boolean, count: Int) {
        scoreState.trialFirstPage = enabled
        scoreState.firstPageMeasureCount = count
    }

    override fun setTrialMeasuresCallback(callback: ITrialMeasuresCallback?) {
        trialMeasuresCallback = callback
    }

    override fun setUniformOneLine(enabled: Boolean) {
        viewState.uniformOneLine = enabled
        scoreView.uniformOneLine = enabled
    }

    override fun setUserClickDisabled(disabled: Boolean) {
        scoreState.userClickDisabled = disabled
    }

    override fun setUserScrollDisabled(disabled: Boolean) {
        scoreState.userScrollDisabled = disabled
        scoreView.setScrollEnabled(!disabled && !scoreState.locked)
    }

    override fun setUserSeekDisabled(disabled: Boolean) {
        scoreState.userSeekDisabled = disabled
    }

    override fun setViewMode(mode: EViewMode) {}

    override fun setViewportscaleChangedCallback(callback: IViewportscaleChangedCallback?) {
        viewportscaleChangedCallback = callback
    }

    override fun setWaterfallMode(enabled: Boolean) {
        scoreState.waterfallMode = enabled
    }

    override fun showAutoFinger(show: Boolean) {
        scoreState.showAutoFinger = show
        scoreView.isShowAutoFinger = show
    }

    override fun showAutoTech(show: Boolean) = scoreView.showAutoTech(show)

    override fun showCursor(measure: Int, index: Int, progress: Double) {
        // The cursor rectangle is read after the move, so the reported position matches the new
        // cursor.
        scoreView.moveCursor(measure, index, progress, null, null, null)
        val c = scoreView.cursorView
        cursorStateCallback?.onCursorStateUpdate(CursorState(visible = !scoreView.isCursorHide,
            measureIndex = measure, noteIndex = index, percent = progress,
            x = c.x.toDouble(), y = c.y.toDouble(), width = c.width.toDouble(), height = c.height.toDouble()))
    }

    override fun showDrawingData(show: Boolean) = scoreView.showDrawingData(show)

    override fun showPart(part: Int, tracks: IntArray?) = setEnabledTracks(tracks)

    override fun showRealPitch(show: Boolean) {}

    override fun showRecognizingMeasure(start: Int, end: Int) {
        // A negative start clears the highlight. An end before the start is raised to the start,
        // so 5 and 3 highlight measure 5 only. The loop body colour is used.
        if (start < 0) scoreView.cleanHighlight()
        else scoreView.highlightMeasures(start..maxOf(start, end), IScoreView.HighLightStyle.Normal(scoreState.loopABData.bodyColor))
    }

    override fun showStars(count: Int) {}

    override fun startDrawing(enabled: Boolean) = scoreView.startDrawing(enabled)

    override fun switchToPhrase(index: Int) {}

    override fun trialLines(first: Int, count: Int, color: Int) {
        // The lines of all pages are joined in page order. With no layout, or a first line out of
        // range, nothing happens.
        val lines = scoreView.scoreLayout?.pages?.flatMap { it.lines.orEmpty() } ?: return
        val from = lines.getOrNull(first) ?: return
        // A range past the end stops at the last line. Example: lines at measures 0-3, 4-7 and
        // 8-11 with first 1 and count 5 highlight measures 4 to 11.
        val to = lines.getOrNull(first + count - 1) ?: lines.last()
        trialMeasures(from.mm, to.mm + to.mmCount - 1, null, color)
    }

    override fun trialMeasures(start: Int, end: Int, mask: Drawable?, color: Int) {
        scoreView.highlightMeasures(start..end, IScoreView.HighLightStyle.Normal(color))
        // The reported count is inclusive, so 4 to 11 gives 8.
        trialMeasuresCallback?.onTrialMeasures(start, end, end - start + 1)
    }

    override fun zoomScore(scale: Float) {
        // Stored so that a pinch made while zoom is disabled snaps back to this scale.
        scoreState.zoomData.zoom = scale.toDouble()
        scoreView.scoreScale = scale.toDouble()
    }

    internal companion object {
        /** A colour of eight hex digits is #RRGGBBAA (ScoreState's "#0000ffff" is blue). */
        fun colorOf(s: String?): Int? = when {
            s.isNullOrEmpty() -> null
            // Example: "#ff000080" is read as 0xff000080 and becomes 0x80ff0000, red at half
            // alpha. Other text, such as #RRGGBB or a colour name, goes to Color.parseColor, which
            // throws on text it cannot read. Non-hex digits here throw NumberFormatException.
            s.length == 9 && s[0] == '#' -> rgba(s.substring(1).toLong(16).toInt())
            else -> Color.parseColor(s)
        }

        /**
         * ushr 8 moves RRGGBB down to the low 24 bits, and shl 24 moves the alpha byte to the top,
         * giving AARRGGBB.
         */
        fun rgba(c: Int): Int = (c ushr 8) or (c shl 24)
    }
}
