/*
 * Lays out a MusicXML-style score for one of several display modes and answers position queries
 * against that layout. The constructor localizes direction texts, sizes the title, and keeps
 * separate Western and jianpu copies of the score; showJianpu picks which copy prop.score points
 * at. setDisplayMode must run before the query methods, because it does several things in order:
 * it relayouts (calcLineH, autoLayout, calcJpDistances), rebuilds prop.measureInfos, runs the
 * mode-specific page layout, then fills in per-measure geometry in updateMeasurePos and reapplies
 * overlays. getCursorPos, getMeasureIdx, getNotePos and getScoreInfo all read that geometry.
 * Overlay setters keep their state in this class and mark changed draw lines in prop, which
 * getDirtyLines drains.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.drawscore.DrawFree
import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemRect
import com.galnero.xmlscore.drawscore.DrawScoreLine
import com.galnero.xmlscore.drawscore.DrawScorePage
import com.galnero.xmlscore.model.MeasureDir
import com.galnero.xmlscore.model.MusLine
import com.galnero.xmlscore.model.MusPart
import com.galnero.xmlscore.model.MusRect
import com.galnero.xmlscore.model.MusScoreData
import com.galnero.xmlscore.model.StemType
import com.galnero.xmlscore.model.TitleSize
import com.galnero.xmlscore.util.Color
import com.galnero.xmlscore.util.Rect
import com.galnero.xmlscore.view.IScoreView
import app.logging.BleScanner
import app.logging.Logger
import kotlin.math.absoluteValue
import kotlin.math.min

/**
 * The lang argument is stored on prop as curLang before the direction texts are localized in init.
 */
class MusScore constructor(inputScore: MusScoreData, val lang: String?) {

    /**
     * This is a copy made with copyScore(false) and is the model shown in Western notation;
     * showJianpu assigns it to prop.score and showTracks reads its first line for staff counts.
     */
    private var wxpScore: MusScoreData
    /**
     * This is the copy made with copyScore(true). It backs jianpu modes and is passed to
     * setJianpuFifthsPos on every setDisplayMode.
     */
    private val jpScore: MusScoreData

    /**
     * prop is the layout state shared with the drawing code; almost every method here reads
     * prop.score, prop.lineH, prop.zoom or prop.measureInfos from it.
     */
    val prop: ScoreProp

    /**
     * drawPages stays empty until a display mode is set; getCurLine, getMeasure, getMeasureIdx,
     * getNotePos and getScoreInfo all walk it page by page, line by line.
     */
    var drawPages: MutableList<DrawScorePage> = mutableListOf()

    /**
     * pageSize is copied from the input page; its width times prop.zoom becomes CursorPos.pageW.
     */
    var pageSize: MusRect

    /**
     * displayMode stays None until setDisplayMode; getCursorPos skips the next-line search only
     * when it is OneLine.
     */
    private var displayMode: IScoreView.DisplayMode
    private var displayWidth = 0.0
    private var displayHeight = 0.0

    var notesStyle: MutableMap<String, Int> = mutableMapOf()

    var additionalNotes: MutableList<AdditionalNoteInfo> = mutableListOf()

    data class AdditionalNoteInfo(
        val elemId: String,
        val noteId: String?,
        val y: Double,
        val noteType: Int,
        val newElemAcc: String?,
        val color: Int,
        val offsetX: Double
    )

    /**
     * Returns the measure's width, less its key-signature width in one-line mode; for example w =
     * 120 with keyw = 20 gives 100 in one-line mode and 120 otherwise. createMeasureInfos sets
     * keyw to null in one-line and jianpu modes.
     */
    fun measW(m: MeasureInfo): Double {
        var ww = m.w
        if (prop.oneLine && m.keyw != null)
            ww -= m.keyw!!
        return ww
    }

    /**
     * Maps a global track index to an ARGB color set through setTrackStyle; hasBlackNotes treats a
     * track with no entry, or with opaque black, as drawn in black.
     */
    private val trackStyles = mutableMapOf<Int, Int>()
    var loopMmPercentA: Double? = null
    var loopMmPercentB: Double? = null
    var loopNnA: Int? = null
    var loopNnB: Int? = null

    var loopStyle = IScoreView.LoopStyle.TopArrow

    var stuckedChords: MutableList<ScoreMeasureNote>? = null

    /**
     * Holds the rectangles placed with drawRectInMeasure, keyed by id. They are kept here so
     * updateMeasureRects can re-attach them to each measure's background group after a relayout.
     */
    private val measureRects: MutableList<MeasureRect> = mutableListOf()

    /**
     * pos is relative to the measure's background group; pos and color are vars so
     * drawRectInMeasure can update an existing id in place.
     */
    data class MeasureRect(val id: String, val measureIdx: Int, var pos: MusRect, var color: Int)

    /**
     * Maps a draw-item keyword to visibility. The flags persist so that updatePostDisplay can
     * reapply them to newly built draw items.
     */
    private val elemsVisible = mutableMapOf<String, Boolean>()

    /**
     * Created in init; showJianpu and zoomScore keep its scoreMode and lineH in step with prop.
     */
    val drawingData: DrawFree

    /**
     * getCursorPos stops looking for the next line once it reaches loopMeasureIdxB.
     */
    var loopMeasureIdxA: Int? = null
    var loopMeasureIdxB: Int? = null
    var loopBorderColor: Int? = null
    var loopBodyColor: Int? = null

    var noteResults: List<ScoreNoteResultItem>? = null

    var messies: List<ScoreMessy>? = null

    /**
     * getTouchedButton hit-tests against this list and returns null while it is unset.
     */
    var scoreButtons: MutableList<ScoreButton>? = null

    /**
     * While true, zoomScore ignores scale changes.
     */
    var isDrawing = false

    var bodyMargin: Double? = null

    /**
     * Returned by calcTurnOnePage alongside the scroll target. The speed is Immediate unless a
     * branch picks Slow or Fast.
     */
    enum class TurnPageSpeed {
        Immediate,
        Fast,
        Slow
    }

    init {
        // prop is built from the raw input first, because getLocalText below needs its curLang.
        val score = ScoreProp(inputScore, 10.0)
        score.curLang = lang
        score.drawSettings = score.score.defaults?.lines
        // Staff line widths below 1.0 are raised to 1.0, so a setting of 0.5 becomes 1.0.
        if (score.drawSettings?.staffW != null && score.drawSettings?.staffW!! < 1.0) {
            score.drawSettings?.staffW = 1.0
        }

        // Single-line direction texts are replaced by their localized text through getLocalText,
        // while texts containing a newline are left as written. This edits inputScore itself,
        // before the two copies are made.
        for (p in inputScore.parts) {
            for (m in p.measures) {
                m.dirs?.forEach { dir: MeasureDir ->
                    val text = dir.text
                    if (text !== null) {
                        if (!text.contains("\n")) {
                            val newText = score.getLocalText(dir.text!!)
                            dir.text = newText
                        }
                    }
                }
            }
        }

        // prop is assigned only after localization, so its score already holds the localized
        // texts.
        prop = score

        drawPages = mutableListOf()
        pageSize = inputScore.page.copy()
        displayMode = IScoreView.DisplayMode.None
        notesStyle = mutableMapOf()
        additionalNotes = mutableListOf()

        // Title sizes scale with page width and are set only when a title, subtitle or composer
        // exists. For example, page.w = 1200 gives 12, 6 and 5.25, and page.w = 2400 gives 24, 12
        // and 10.5.
        if (inputScore.title.title != null || inputScore.title.subtitle != null || inputScore.title.composer != null) {
            inputScore.title.t = TitleSize(12 * inputScore.page.w / 1200)
            inputScore.title.s = TitleSize(6 * inputScore.page.w / 1200)
            inputScore.title.c = TitleSize(5.25 * inputScore.page.w / 1200)
        }
        // Both copies are taken after the texts and title sizes were set on inputScore.
        wxpScore = inputScore.copyScore(false)
        jpScore = inputScore.copyScore(true)

        loopStyle = IScoreView.LoopStyle.TopArrow

        // drawingData starts from prop's mode ordinal and line height; later updates come from
        // showJianpu and zoomScore.
        val drawingData = DrawFree()
        drawingData.scoreMode = prop.scoreMode.ordinal
        drawingData.lineH = prop.lineH
        this.drawingData = drawingData
    }

    /**
     * Adjusts the stems and beams of beam groups that cross staves,
     * so that the beams keep clear of the notes.
     */
    private fun calShiftBeams(part: MusPart, line: MusLine, lineDimensions: Double) {
        // Measures run from line.m1 up to, but not including, line.m2.
        for (mm in line.m1 until line.m2) {
            val m = part.measures[mm]

            if (m.hasShiftBeam) {
                var nn = 0
                // A while loop is used because nn jumps past a whole beam group at the end of each
                // pass, and advances by one only for notes that start no checked group.
                while (nn < m.notes.size) {
                    val note = m.notes[nn]
                    val beam = note.beams?.firstOrNull()
                    // Notes without a first beam, a beam end index n2 or elements cannot start a
                    // cross-staff group and are skipped one at a time.
                    if (beam == null || beam.n2 == null || note.elems == null) {
                        nn++
                        continue
                    }

                    var needCheck = false
                    var reverseStemType = false
                    // Scans the rest of the group for a note on the other staff. reverseStemType
                    // records whether that first cross-staff note's stem direction differs from
                    // the group's first note.
                    for (n in nn + 1 .. beam.n2!!) {
                        val nextNote = m.notes[n]
                        if (nextNote.staff != note.staff) {
                            needCheck = true
                            reverseStemType = nextNote.stem?.stemType != note.stem?.stemType
                            break
                        }
                    }

                    // Groups that stay on one staff keep the stems and beams computed elsewhere.
                    if (!needCheck) {
                        nn++
                        continue
                    }

                    val leftHigestLine = (4 - note.elems!![0].line) * 5
                    // staff is 1 or 2
                    var baseEditY = if (note.staff == 1)
                        leftHigestLine + beam.y1 else
                        leftHigestLine + beam.y1 + lineDimensions + 40
                    // for down stem note, depend on the bottom of base
                    var downNoteBase = baseEditY - lineDimensions - 40
                    // Collects the shift needed to keep beams clear of note heads. Up-stem notes
                    // with noteY above -30 can only lower it; for example noteY = -20 gives -10.
                    // Down-stem notes with noteY below 30 can only raise it; for example noteY =
                    // 10 gives 20.
                    var maxDangerY = 0
                    for (n in nn..beam.n2!!) {
                        val nextNote = m.notes[n]

                        if (nextNote.stem == null || nextNote.elems == null)
                            continue

                        val noteHightestLine = (4 - nextNote.elems!![0].line) * 5
                        val noteY = if (nextNote.staff == 1) baseEditY - noteHightestLine else downNoteBase - noteHightestLine

                        // for up stem note, the beams need to be under the note.
                        if (nextNote.stem!!.stemType == StemType.up) {
                            if (noteY > -30) {
                                if (-30 - noteY < maxDangerY)
                                    maxDangerY = -30 - noteY.toInt()
                            }
                        }
                        else {
                            if (noteY < 30) {
                                if (30 - noteY > maxDangerY)
                                    maxDangerY = 30 - noteY.toInt()
                            }
                        }
                    }

                    // fix all y if up stem note is too close to the beams
                    if (maxDangerY != 0) {
                        baseEditY += maxDangerY
                        downNoteBase = baseEditY - lineDimensions - 40
                    }

                    // calculate all stem for the same beams group
                    // currect any conflict stem
                    val conflicStemNoteCount = arrayOf(
                        MutableList(beam.n2!!-nn+1){if (note.staff == 1) -1 else 0},
                        MutableList(beam.n2!!-nn+1){if (note.staff == 2) -1 else 0}
                    )
                    for (n in nn..beam.n2!!) {
                        val nextNote = m.notes[n]
                        if (nextNote.stem == null || nextNote.elems == null)
                            continue

                        nextNote.beams?.forEach {
                            // Beams ending before the group start add nothing.
                            if (it.n2 != null && it.n2!! - nn >= 0) {
                                for (c in 0..it.n2!! - nn) {
                                    conflicStemNoteCount[nextNote.staff - 1][c]++
                                }
                            }
                        }

                        val leftHigestLine = (4 - nextNote.elems!![0].line) * 5
                        val stem = nextNote.stem!!
                        // Staff-1 stems end at the reference minus the note height. When
                        // directions differ, they move down 7 units per beam level counted on
                        // staff 2 in that column, so opposite-staff stems do not collide with
                        // those beams.
                        if (nextNote.staff == 1) {
                            stem.y = baseEditY - leftHigestLine

                            // correct conflict
                            if (reverseStemType) {
                                stem.y = stem.y!! + conflicStemNoteCount[1][n-nn] * 7
                            }
                        }
                        else {
                            // Staff-2 stems use downNoteBase and move up 7 units per beam level
                            // counted on staff 1 in that column.
                            stem.y = downNoteBase - leftHigestLine

                            // correct conflict
                            if (reverseStemType) {
                                stem.y = stem.y!! - conflicStemNoteCount[0][n-nn] * 7
                            }
                        }

                        // Each beam level i sits 7 units from the stem end, added for up stems and
                        // subtracted for down stems, and is kept horizontal by copying y1 to y2.
                        // For example stem.y = 50 with i = 2 gives 64 up or 36 down.
                        nextNote.beams?.forEach {
                            it.y1 = stem.y!!
                            if (stem.stemType == StemType.up)
                                it.y1 = it.y1 + it.i*7
                             else
                                it.y1 = it.y1 - it.i*7
                            it.y2 = it.y1
                        }
                    }

                    // Continues after the group so its notes are not treated as new group starts.
                    nn = beam.n2!! + 1
                }
            }
        }
    }

    /**
     * Stacks the visible staves of every line from top to bottom in staffTop. It also fills each
     * staff's height and the distances between its sub-staves, and passes each distance to
     * calShiftBeams.
     */
    private fun calcJpDistances() {
        for (line in prop.score.lines) {
            // A line has many staves, normally, one or two
            var staffTop = 0.0
            line.lineStaves.forEachIndexed { i, staff ->
                if (!prop.isHidden(staff, i)) {
                    if (staff.margins != null && staff.margins!!.isNotEmpty()) {
                        // The first placed staff sits at 0; each later staff first adds its top
                        // margin.
                        if (staffTop > 0) {
                            staffTop += staff.margins!!.firstOrNull()?.top ?: 1.0
                        }
                        staff.staffY = staffTop
                        staff.height = 0.0
                        // Each sub-staff adds four line gaps to the height before any skip, so a
                        // hidden sub-staff still takes its staff space.
                        for (i in 1..staff.staves) {
                            staff.height += prop.lineH * 4

                            // Skip hidden staff, thicken staff for larger than 5 lines
                            val staffDetail = staff.details?.get(i.toString())
                            // In page modes, a hidden sub-staff skips the extra-line height and
                            // the gap to the next sub-staff.
                            if (staffDetail != null && staffDetail.hide && !prop.oneLine)
                                continue
                            // A staff with more than five lines gets one extra line height.
                            if ((staffDetail?.lines ?: 0) > 5) {
                                staff.height += prop.lineH
                            }

                            // The gap below sub-staff i is the bottom margin at i-1 plus 5 plus,
                            // when present, the top margin at i; for example 12 + 5 + 8 = 25.
                            if (i < staff.staves && i <= staff.margins!!.size) {
                                // interval distance
                                var distance = staff.margins!![i - 1].bottom + 5
                                if (i < staff.margins!!.size) {
                                    distance += staff.margins!![i].top
                                }
                                if (i < staff.distances.size) {
                                    staff.distances[i] = distance
                                    // The distance is rescaled to a line height of 10 before beam
                                    // adjustment; for example 25 with lineH 12.5 becomes 20.
                                    calShiftBeams(
                                        prop.score.parts[staff.parti],
                                        line,
                                        distance * 10 / prop.lineH
                                    )
                                }
                                staff.height += distance
                            }
                        }
                        // The next staff starts below this staff's height, its last bottom margin,
                        // and half a line height. That half line uses normalLineH when scaleLineH
                        // is at least 1, and the scaled lineH otherwise.
                        staffTop += (staff.height + staff.margins!!.last().bottom)
                        staffTop += if (prop.scaleLineH >= 1.0) prop.normalLineH/2 else prop.lineH/2
                    }
                }
            }
        }
    }

    /**
     * Shrinks prop.lineH so the busiest measure still fits the page width. It runs only in page
     * modes when the user scale is at least 1.1.
     */
    private fun checkLargestLineH() {
        if (prop.oneLine || prop.scaleLineH < 1.1)
            return

        // decrease the size of jianpu only when lineH larger than origin value
        val showIndexs = prop.showTrackIndexes
        var maxNotes = 0
        var maxLyrics = 0
        prop.score.parts.forEachIndexed { pp, p ->
            if (showIndexs == null || showIndexs.contains(pp)) {
                for (m in p.measures) {
                    // Columns are counted as distinct note ticks, so chord notes sharing a tick
                    // count once.
                    val allNotes = m.notes.map { it.tick }.distinct().size
                    if (prop.jianpuSingMode == IScoreView.JianpuSingMode.SingSong) {
                        // Because the map keeps null lyrics, singNotes equals the measure's note
                        // count. The measure with the most notes then sets maxLyrics, and its
                        // column count becomes maxNotes.
                        val singNotes = m.notes.map { n ->
                            n.lyrics?.firstOrNull()?.text
                        }.size
                        if (singNotes > maxLyrics) {
                            maxLyrics = singNotes
                            maxNotes = allNotes
                        }
                    } else if (allNotes > maxNotes)
                        maxNotes = allNotes
                }
            }
        }

        // One extra column is reserved beyond the busiest measure.
        val maxCols = maxNotes + 1

        // Width per column, in line heights, for each sing mode.
        val colLH = when (prop.jianpuSingMode) {
            IScoreView.JianpuSingMode.SingSong -> 4.5
            IScoreView.JianpuSingMode.SingScore -> 4.0
            else -> 2.0
        }

        Logger.getInstance().i("xmlscore", "maxCols = $maxCols maxLyrics=$maxLyrics prop.lineH=${prop.lineH} page.w=${prop.score.page.w}")

        // The check caps lineH so maxCols columns fit page.w. For example 16 columns, SingScore
        // (4.0), lineH 25 and page.w 1200 give 1600 > 1200, so lineH becomes 1200 / 16 / 4 =
        // 18.75.
        if (maxCols * colLH * prop.lineH > prop.score.page.w)
            prop.lineH = prop.score.page.w / maxCols / colLH

        Logger.getInstance().i("xmlscore", "maxCols = $maxCols prop.lineH=${prop.lineH}")
    }

    /**
     * A null id drops every stored rectangle and the draw items keyed "meas_rect". Otherwise it
     * drops stored rectangles whose id starts with the given prefix, so "hiHead_" matches
     * "hiHead_3"; their draw items are left in place.
     */
    private fun clearMeasureRect(id: String?) {
        if (id == null) {
            measureRects.clear()
            prop.clearItem("meas_rect")
        }
        else {
            measureRects.removeAll { r -> r.id.startsWith(id) }
        }
    }

    private fun createMeasureInfos() {
        // Restarts from the full measure list, then copies widths from the first part because all
        // parts share measure geometry.
        prop.measureInfos = prop.measureInfosAll
        val part = prop.score.parts[0]
        prop.measureInfos.forEach { mm ->
            val measure = part.measures[mm.mm]
            // Key-signature width is dropped in one-line and jianpu modes, which changes what
            // measW subtracts.
            mm.keyw = if (prop.oneLine || prop.jianpu) null else measure.keyw
            mm.offsetX = 0.0
            mm.w = measure.w
            // In one-line mode, a line-opening measure that has a key signature is shifted by
            // (|cancel| - 4) line heights, and its width changes by the same amount. For example
            // cancel 2 with lineH 10 gives offsetX -20 and a width 20 smaller.
            if (prop.oneLine && measure.keyw != null && mm.lineBeginMeasure) {
                val cancelFifths = (measure.fifths?.cancel?.absoluteValue ?: 0) - 4
                mm.offsetX = cancelFifths * prop.lineH
                mm.w += mm.offsetX
            }
        }
    }

    /**
     * Returns extra width for the cursor so it can run into the lead-in space of the following
     * measures. getCursorPos adds this when the cursor is in the last column or has no column.
     */
    private fun extendMeasW(idx: Int): Double {
        var addition = 0.0

        val part = prop.score.parts[0]
        // A measure closing a backward repeat gets no extension, so the cursor stops at the repeat
        // bar.
        if (part.measures[idx].rbar?.repeat == "backward")
            return addition

        if (idx < measureCount() - 1) {
            // Increase width for the notes to cursor can be shown before bar
            val curLine = getCurLine(idx)
            // In page modes the last measure of a line is not extended. In one-line mode every
            // measure except the overall last may be.
            if (curLine != null && idx < prop.measureInfos.size-1 &&
                (prop.oneLine || idx < curLine.musLine.m2-1)
            ) {
                // The walk goes up to and including m2, stops at a backward repeat, and adds each
                // measure's first column offset. It ends after the first measure with positive
                // width, so zero-width measures in between add their offsets and let the walk
                // continue. For example one next measure with noteOffset[0] = 15 and w = 100 gives
                // 15.
                for (i in idx + 1 until curLine.musLine.m2 +1) {
                    if (i >= prop.measureInfos.size)
                        break
                    val nextM = prop.measureInfos[i]
                    if (part.measures[nextM.mm].rbar?.repeat == "backward")
                        break

                    if (nextM.noteOffset.isNotEmpty())
                        addition += nextM.noteOffset[0]
                    if (nextM.w > 0)
                        break
                }
            }
        }

        return addition
    }

    /**
     * detect if measures are in the same line
     */
    private fun getLineNum(measureIdxs: List<Int>): Triple<Int?, Int?, Int?> {
        var lineNum: Int? = null
        var lineIndex: Int? = null
        var firstVisibleMeasure: Int? = null

        for (mm in measureIdxs) {
            val line = getCurLine(mm) ?: continue
            if (lineNum == null) {
                lineNum = line.lineIndex
                lineIndex = lineNum
                firstVisibleMeasure = mm
            } else if (lineNum != line.lineIndex) {
                lineIndex = line.lineIndex
                firstVisibleMeasure = mm
                break
            }
        }

        return Triple(lineNum, lineIndex, firstVisibleMeasure)
    }

    /**
     * get the next line head measure for cursor.
     */
    private fun getNextLine(curMm: Int, curTick: Int?): Triple<Int?, Int?, Int?>? {
        // Needs MIDI measure ticks and a current tick; otherwise there is no next-line hint.
        val ticks = prop.midiData?.midiMeasures ?: return null
        if (curTick == null)
            return null

        // Finds the last MIDI measure entry starting at or before curTick.
        val idx =  ticks.indexOfLast {
            it.tick <= curTick
        }
        if (idx < 0) return null
        // When the found entry belongs to another measure and the next entry is curMm, the scan
        // starts from curMm instead. This covers a tick landing exactly where the current measure
        // starts.
        val tickIdx =
            if (idx < ticks.size - 1 && ticks[idx].measure != curMm && ticks[idx + 1].measure == curMm)
                idx + 1
            else
                idx

        // detect if measures are in the same line
        val measureIdxs = ticks
            .subList(tickIdx, ticks.size)
            .map { it.measure }
        return getLineNum(measureIdxs)
    }

    /**
     * Tells whether any part has a note with elements within 10 units of column x = y in measure
     * mm, on a track with no style or with opaque black. Tracks are numbered globally, so for
     * example part 0 with 2 staves puts staff 1 of part 1 at track 2.
     */
    private fun hasBlackNotes(mm: Int, y: Double): Boolean {
        var preStaves = 0
        for (p in prop.score.parts) {
            // Parts with fewer measures are skipped.
            if (mm >= p.measures.size)
                continue

            val m = p.measures[mm]
            if (m.notes.firstOrNull { n ->
                    n.elems != null &&
                            n.x >= y - 10 &&
                            n.x <= y + 10 &&
                            (trackStyles[preStaves + n.staff - 1] == null ||
                                    trackStyles[preStaves + n.staff - 1] == 0xFF000000.toInt())
                } != null)
                return true

            preStaves += m.staves
        }
        return false
    }

    /**
     * Order matters: autoLayout uses the new lineH, and calcJpDistances uses the lines autoLayout
     * produced.
     */
    private fun reLayoutScore(newValue: Double) {
        calcLineH(displayWidth, displayHeight, newValue)
        prop.score.autoLayout(prop)
        calcJpDistances()
    }

    /**
     * Reapplies every stored visibility flag to all draw items with that keyword and marks their
     * lines for redraw.
     */
    private fun updateElemVisible() {
        elemsVisible.forEach { (e, visible) ->
            val drawItems = prop.drawItemKeywords[e]
            drawItems?.forEach {
                it.visible = visible
                prop.addDirtyLine(it)
            }
        }
    }

    /**
     * mm1 and nn1 give the start measure and column, mm2 and nn2 the end measure and column.
     * hilightMeasures passes nn2 = Int.MAX_VALUE so the last measure is covered to its end.
     */
    data class HilightMeasureRange(
        val mm1: Int, val nn1: Int, val mm2: Int, val nn2: Int,
        val bodyColor: Int? = null, val headTailColor: Int? = null,
        val bodyMargin: Double? = null
    )

    private var highlightMeasures: List<HilightMeasureRange>? = null

    private fun updateHilightHeadTail(
        measureIdxs: IntRange,
        tailHilightColor: Int? = null
    ) {
        // Draws nothing unless a highlight list exists and a color is given.
        if (highlightMeasures == null || tailHilightColor == null)
            return

        val mm1 = measureIdxs.first
        // A start past the last measure draws nothing, and an end past it is clamped to the last
        // measure.
        if (mm1 >= prop.measureInfos.size) return
        var mm2 = measureIdxs.last
        if (mm2 >= prop.measureInfos.size) mm2 = prop.measureInfos.size - 1

        val id = "hiHead_$mm1"
        val m2 = prop.measureInfos[mm2]
        // Bracket sizes follow the end measure's height; for example h = 80 gives len 60, and mw =
        // 0.3 * 60 = 18.
        val len = 0.5 * m2.h + 20
        val size = 5.0
        val mw = 0.3 * len

        // The vertical bar and the top stroke of the opening bracket sit at the top-left of mm1.
        this.drawRectInMeasure(
            mm1, MusRect(-size, -size, size, len),
            tailHilightColor, id
        )
        this.drawRectInMeasure(
            mm1, MusRect(0.0, -size, mw, size),
            tailHilightColor, id
        )

        // The vertical bar and the bottom stroke of the closing bracket sit at the bottom-right of
        // mm2, measured by measW.
        this.drawRectInMeasure(
            mm2, MusRect(measW(m2), m2.h - len + 0.0 + size, size, len),
            tailHilightColor, id
        )
        this.drawRectInMeasure(
            mm2, MusRect(measW(m2)-mw, 0.0 + m2.h, mw, size),
            tailHilightColor, id
        )
    }

    /**
     * Rebuilds highlight bodies in two steps: first it hides every measure's body rectangle, then
     * it shows one for each measure in each range. Each measure's body is the first draw item
     * under measRectId, and only hidden ones are filled, so when ranges overlap the first range's
     * color wins.
     */
    private fun updateHilightMeasures() {
        clearMeasureRect("hiHead_")

        // remove all old's
        for (mn in 0 until prop.measureInfos.size) {
            val mm = mn
            val ids = measRectId(mm)
            val drawItems = prop.drawItemKeywords[ids]
            if (!drawItems.isNullOrEmpty()) {
                val ii = drawItems.first()
                if (ii is DrawItemRect && ii.visible) {
                    prop.addDirtyLine(ii)
                    ii.visible = false
                }
            }
        }

        highlightMeasures?.forEach { m ->
            val bodyColor = m.bodyColor

            // Draw body
            for (mm in m.mm1 until m.mm2 + 1) {
                // Range ends past the laid-out measures are skipped.
                if (mm >= prop.measureInfos.size)
                    continue

                val measure = prop.measureInfos[mm]

                // In the start measure, the body begins 10 units before column nn1; column 0 or an
                // out-of-range column starts at the measure edge.
                val startX: Double =
                    if (mm == m.mm1 && m.nn1 > 0 && m.nn1 < measure.noteOffset.size)
                        measure.noteOffset[m.nn1] - 10
                    else 0.0

                // In the end measure, the body stops 1 unit before the next column; for example
                // offsets [10, 40, 70] with nn2 = 1 give 69. The last column or Int.MAX_VALUE runs
                // to measW.
                val endX: Double =
                    if (mm == m.mm2 && m.nn2 < measure.noteOffset.size - 1)
                        measure.noteOffset[m.nn2 + 1] - 1
                    else measW(measure)

                val ids = measRectId(mm)
                val drawItems = prop.drawItemKeywords[ids]
                if (!drawItems.isNullOrEmpty()) {
                    val ii = drawItems.first()
                    if (ii is DrawItemRect && !ii.visible) {
                        // bodyMargin is in line heights and extends the body above and below the
                        // staff.
                        val margin = (m.bodyMargin ?: 0.0) * prop.lineH
                        prop.addDirtyLine(ii)
                        ii.visible = true
                        ii.pos = MusRect(startX, -margin, endX - startX, measure.h + 2 * margin)
                        // With no body color, a fixed default color is used.
                        ii.fill = bodyColor ?: Color.argb(38, 0, 255, 230)
                    }
                }
            }
        }
    }

    /**
     * Fills every measure's geometry from the laid-out lines. This geometry feeds the cursor, hit
     * testing and highlights, so it must run after the mode layout builds drawPages. In each line,
     * measures are placed left to right by measW, so widths 100 and 120 give x = 0 and 100.
     */
    private fun updateMeasurePos() {
        for (xpage in drawPages.withIndex()) {
            val page = xpage.value

            for (it in page.drawLines) {
                if (it !is DrawScoreLine)
                    continue
                // linex is the line's absolute x, combining line and page offsets.
                var x2 = it.musLine.x + prop.score.page.x
                var mch = 0.0

                val l = it.musLine

                var mm = l.m1
                while (mm < l.m2 && mm < prop.measureInfos.size) {
                    val info = prop.measureInfos[mm]
                    // Column offsets and ticks come from prop.score, indexed by the measure's
                    // model index info.mm. Measures beyond that data get empty lists.
                    var notesOffset =
                        if (info.mm < prop.score.measInfo.size) prop.score.measInfo[info.mm]
                        else listOf<Double>()
                    var noteTicks =
                        if (info.mm < prop.score.measInfo.size) prop.score.colTicks[info.mm]
                        else listOf<Int>()

                    // Only one-line mode keeps the key-change offset from createMeasureInfos,
                    // shifting every column by it.
                    if (!prop.oneLine) {
                        info.offsetX = 0.0
                    }
                    if (prop.oneLine && info.offsetX != 0.0) {
                        notesOffset = notesOffset.map{it + info.offsetX }
                    }

                    var fiveLineH = it.fiveLinePos.h
                    // Jianpu heights include a bottom margin larger than 20 in page modes and are
                    // never smaller than four line heights.
                    if (prop.jianpu) {
                        if (l.bottomMargin > 20.0 && !prop.oneLine)
                            fiveLineH += l.bottomMargin
                        if (fiveLineH < prop.lineH*4)
                            fiveLineH = prop.lineH*4
                    }

                    val groupId = measBgGroupId(mm)
                    val drawItems = prop.drawItemKeywords[groupId]
                    val groupItem = drawItems?.firstOrNull()
                    // The measure's background group is anchored at its absolute x, which places
                    // rectangles added by updateMeasureRects and the highlight bodies.
                    if (groupItem is DrawGroup) {
                        groupItem.baseX = (x2 + mch)
                    }

                    info.x = mch
                    info.h = fiveLineH
                    info.noteOffset = notesOffset
                    info.noteTicks = noteTicks
                    info.pagex = page.pos.x
                    info.pageIdx = xpage.index
                    info.linex = x2
                    info.liney = it.pos.y + it.fiveLinePos.y
                    info.linePos = it.pos
                    info.topMargin = l.topMargin
                    info.bottomMargin = l.bottomMargin
                    info.bottomY = it.fiveLinePos.h + l.bottomMargin
                    val mNumMch = measW(info)
                    mch += mNumMch
                    mm++
                }
            }
        }
    }

    /**
     * Re-attaches every stored rectangle to its measure's background group. A draw item is created
     * on first use and tagged with its id and "meas_rect"; later calls only move and recolor it.
     */
    private fun updateMeasureRects() {
        for (mrect in measureRects) {
            val groupId = measBgGroupId(mrect.measureIdx)
            val drawItems = prop.drawItemKeywords[groupId]
            val groupItem = drawItems?.firstOrNull()
            // A measure without a background group, such as one not laid out yet, is skipped; its
            // rectangle stays stored for the next call.
            if (groupItem !is DrawGroup)
                continue

            val ids = prop.drawItemKeywords[mrect.id]
            val ii = ids?.firstOrNull()
            val item = ii as? DrawItemRect ?: DrawItemRect(mrect.pos).also {
                prop.addToGroup(it, groupItem, mutableListOf(mrect.id, "meas_rect"))
            }

            if (ii is DrawItemRect)
                item.pos = mrect.pos
            item.fill = mrect.color
            prop.addDirtyLine(item)
        }
    }

    /**
     * Reapplies overlay state kept across layouts: highlights, loop marks, rectangles, visibility,
     * track and note colors, extra notes, tie and rest colors, and phrases.
     */
    private fun updatePostDisplay() {
        updateHilightMeasures()
        updateLoopAB()
        updateMeasureRects()

        updateElemVisible()
        updateTrackStyle()
        updateNotesStyle()
        updateAdditionalNotes()
        updateTieRestColor()
        updatePhrases()
    }

    fun calcLineH(screenW: Double, screenH: Double, newScale: Double) {
        // Portrait screens get lineH = 4.8 * newScale + 5.2, so 1.0 gives 10.0 and 2.0 gives 14.8;
        // landscape uses 10. The user scale is applied next, then checkLargestLineH may cap the
        // result.
        val lineH = if (screenW < screenH) {
            val maxLines = 4.8 * newScale + 5.2
            Logger.getInstance().i("xmlscore", "screenH($screenH) / screenW($screenW) = $newScale newLineH=$maxLines")

            maxLines
        } else
            10.0

        prop.normalLineH = lineH
        prop.lineH = prop.normalLineH * prop.scaleLineH

        checkLargestLineH()
    }

    /**
     * Two kind of transpose will happened
     */
    fun calcTransposeFifths(): Int {
        var newFifths = prop.transposeToFifths
        // instrumentFifths are considered when showing in Western notation normally
        if (prop.instrumentFifths != 0 && prop.scoreMode != IScoreView.ScoreMode.JianPu) {
            Logger.getInstance().i(
                "xmlscore",
                "change instrumentFifths=${prop.instrumentFifths} newFifths=$newFifths -> ${newFifths - prop.instrumentFifths}"
            )

            newFifths -= prop.instrumentFifths
            // Wraps the result back into -7..7 by twelve fifths; for example target 3 with
            // instrument -5 gives 8, which wraps to -4.
            if (newFifths < -7)
                newFifths += 12
            else if (newFifths > 7)
                newFifths -= 12
        }

        return newFifths
    }


    /**
     * Calculates the scroll position and speed to keep the cursor in view,
     * or null when no scroll is needed.
     */
    fun calcTurnOnePage(
        cursor: CursorPos, curY: Int, viewY: Int, pageH: Int, viewH: Int,
        cursorProp: IScoreView.CursorProp, hoziontal: Boolean = false
    ): Pair<Int, TurnPageSpeed>? {
        // The trace margins shrink the usable view height; for example viewH 850 with margins 20
        // and 30 leaves 800.
        val marginTop = cursorProp.cursorTraceMarginTop
        val marginBottom = cursorProp.cursorTraceMarginBottom
        val limitedViewHeight = viewH - marginTop - marginBottom
        val nextLineBottom = cursor.nextLineBottom

        var sp = TurnPageSpeed.Immediate
        var dd = when (cursorProp.onePageScrollMode) {
            // Turn to Top immediately if cursor is not at the Top
            IScoreView.OnePageScrollMode.Top -> {
                // Top mode scrolls slowly when the cursor is outside the band from curY plus the
                // line's top margin down by one cursor height, putting the line top just below
                // marginTop.
                if (cursor.y > cursor.h + curY + cursor.curLineTopMargin ||
                    cursor.y < curY + cursor.curLineTopMargin
                ) {
                    sp = TurnPageSpeed.Slow
                    (cursor.y - cursor.curLineTopMargin - marginTop).toInt()
                } else
                    viewY
            }

            // Middle in cursor, relevant the current line and viewer centre
            IScoreView.OnePageScrollMode.Middle -> {
                // Middle mode centres the cursor in the usable view; for example cursor.y 900, h
                // 100, marginTop 20 and usable height 800 give 900 - 20 - 400 + 50 = 530.
                val centre = (cursor.y - marginTop - limitedViewHeight / 2 + cursor.h / 2).toInt()
                if (curY == centre)
                    viewY
                else {
                    sp = TurnPageSpeed.Slow
                    centre
                }
            }

            IScoreView.OnePageScrollMode.Default -> {
                // Default mode turns the page when the next line bottom, or the current line
                // bottom when there is no next line, passes the view bottom margin, or when the
                // cursor is above the top margin. The target puts the current line at the top.
                val isTail = nextLineBottom != null && nextLineBottom > viewY + viewH - marginBottom ||
                        nextLineBottom == null && cursor.y + cursor.h + cursor.curLineBottomMargin > viewY + viewH - marginBottom ||
                        cursor.y < viewY + cursor.curLineTopMargin + marginTop
                val lineTop = (cursor.y - cursor.curLineTopMargin - marginTop).toInt()
                if (isTail && lineTop != viewY) {
                    // A cursor fully inside the view scrolls Slow if the current or next line fits
                    // the usable height and Fast if not. A cursor outside the view jumps
                    // Immediate.
                    if (cursor.y + cursor.h < viewY + viewH && cursor.y > viewY) {
                        sp = if ((nextLineBottom != null ||
                                    !(cursor.y + cursor.h + cursor.curLineBottomMargin > viewY + limitedViewHeight)) &&
                            (nextLineBottom == null ||
                                    !(nextLineBottom - cursor.y + cursor.curLineTopMargin >= limitedViewHeight))
                        )
                            TurnPageSpeed.Slow
                        else
                            TurnPageSpeed.Fast
                    }
                    lineTop
                } else
                    viewY
            }

            else -> {
                if (nextLineBottom != null) {
                    // Whole line fits in the view
                    if (nextLineBottom - cursor.y >= limitedViewHeight - cursor.curLineTopMargin) {
                        (cursor.y - (limitedViewHeight - cursor.h) / 2 - marginTop).toInt()
                    } else {
                        val lineBottomTop = nextLineBottom - limitedViewHeight
                        val lineTop = cursor.y - cursor.curLineTopMargin
                        val viewBottom = viewY + viewH
                        if (!(cursor.y + cursor.h > viewBottom) && !(cursor.y < viewY))
                            sp = TurnPageSpeed.Slow
                        // When the next line bottom can be shown with the current line top still
                        // visible, the view moves to the line top only if it is outside that
                        // window and something is cut off at an edge.
                        if (lineBottomTop < lineTop) {
                            if ((viewY < lineBottomTop - 1 || viewY > lineTop + 1) &&
                                (nextLineBottom > viewBottom - marginBottom || cursor.y < viewY + marginTop)
                            )
                                lineTop.toInt() - marginTop
                            else
                                viewY
                        } else
                            (cursor.y - cursor.curLineTopMargin - marginTop).toInt()
                    }
                }
                // single rect pos
                else if (cursor.y + cursor.h > 0.9 * viewH + viewY - marginBottom ||
                    cursor.y < viewY + viewH * 0.1 + marginTop
                )
                    (cursor.y - viewH * 0.1 - marginTop).toInt()
                else
                    viewY
            }
        }

        // Clamps the target to the page; for example pageH 2000, viewH 800 and marginBottom 50
        // allow at most 1250, and the minimum is 0.
        if (dd + viewH > pageH + marginBottom)
            dd = pageH - viewH + marginBottom
        if (dd < 0)
            dd = 0
        // Vertical moves of 2 or less return null unless the trace mode is realtime.
        if (!hoziontal && dd >= viewY - 2 && dd <= viewY + 2 &&
            cursorProp.cursorTraceMode != IScoreView.CursorTraceMode.realtime
        )
            return null
        return Pair(dd, sp)
    }

    /**
     * Collects ids of the form "id_part_measure_note" for the notes of the first four measures,
     * for scores with at most two parts. setDisplayMode moves these items in one-line mode.
     */
    fun checkOnelineAnimateNotes() {
        prop.animatedNotes = null

        if (prop.score.parts.size > 2) return

        val tmpNotes = mutableListOf<String>()
        prop.score.parts.forEachIndexed { pp, p ->
            val loopCount = min(4, p.measures.size)
            for (mm in 0 until loopCount) {
                val m = p.measures[mm]
                for (nn in m.notes.indices) {
                    tmpNotes.add("id_${pp}_${mm}_${nn}")
                }
            }
        }
        prop.animatedNotes = tmpNotes
    }

    /**
     * Drops every range and hides all highlight bodies; head and tail rectangles stay in
     * measureRects.
     */
    fun clearHilightMeasures() {
        highlightMeasures = null
        updateHilightMeasures()
    }

    fun drawRectInMeasure(
        measureIdx: Int, pos: MusRect, color: Int,
        id: String
    ) {
        // Adds a rectangle for a new id, or moves and recolors an existing one; an existing entry
        // keeps its measureIdx from the first add. All stored rectangles are then reapplied.
        measureRects.find { r -> r.id == id }.let { mr ->
            if (mr == null)
                measureRects.add(MeasureRect(id, measureIdx, pos, color))
            else {
                mr.pos = pos
                mr.color = color
            }
        }
        updateMeasureRects()
    }

    fun dumpDrawGroups() {
        // Requires a first page with at least two draw lines; otherwise the list access throws.
        val dd = drawPages[0].drawLines[1].drawGroup.dumpDrawGroups()
        Logger.getInstance().i("xmlscore", dd)
    }

    /**
     * Returns the score line whose range m1 until m2 holds measure mm, or null before layout.
     */
    fun getCurLine(mm: Int): DrawScoreLine? {
        for (page in drawPages) {
            for (it in page.drawLines) {
                if (it !is DrawScoreLine)
                    continue

                if (mm >= it.musLine.m1 && mm < it.musLine.m2) {
                    return it
                }
            }
        }
        return null
    }

    fun getCursorPos(
        curMm: Int, nn: Int?, percent: Double,
        endMm: Int?, endNn: Int?,
        curTick: Int?,
        cursorProp: IScoreView.CursorProp
    ): CursorPos? {
        // Measure indexes outside the laid-out measures give no cursor.
        if (curMm < 0 || curMm >= prop.measureInfos.size) return null

        // The next-line preview is computed only in page modes with autoPreviewNextLine, and feeds
        // the last three CursorPos fields.
        val cursorNextLine =
            if (!prop.oneLine && cursorProp.autoPreviewNextLine)
                getNextLine(curMm, curTick)
            else
                null

        val curM = prop.measureInfos[curMm]
        // Find the first beat (measure) that is in the next line (relavent to current beat) of the score
        var nextM: MeasureInfo? = null
        if (displayMode != IScoreView.DisplayMode.OneLine) {
            for (mm in curMm + 1 until prop.measureInfos.size) {
                val m = prop.measureInfos[mm]
                if (m.liney != curM.liney) {
                    if (m.liney > curM.liney)
                        nextM = m
                    break
                } else if (loopMeasureIdxB != null && mm >= loopMeasureIdxB!!)
                    break
            }
        }

        // Cursor covering the whole current line
        if (cursorProp.showWholeLineCursor && !prop.oneLine) {
            return CursorPos(
                curM.linex * prop.zoom, curM.liney * prop.zoom,
                curM.linePos.w * prop.zoom, curM.h * prop.zoom,
                0.0, curM.linex * prop.zoom, 0.0, curM.pagex * prop.zoom,
                pageSize.w * prop.zoom, curM.pageIdx,
                curM.topMargin * prop.zoom, curM.bottomMargin * prop.zoom,
                nextM?.run { (this.liney + this.h + this.bottomMargin) * prop.zoom },
                cursorNextLine?.first,
                cursorNextLine?.second,
                cursorNextLine?.third
            )
        } else {
            var mw = measW(curM)
            var mX: Double = curM.measureX()
            var percentInBeat = percent

            val val2 = curM.noteOffset

            // It's simply cursor when note is null
            var note: Int? = nn
            // When tracks are hidden, the visible columns may be fewer than the original ones. The
            // original column and fraction are then turned into a tick and mapped back to a
            // visible column and fraction. For example origColTicks [0, 240, 480], nn 1, percent
            // 0.5 and duration 960 give tick 360; visible ticks [0, 480] give column 0 and 360 /
            // 480 = 0.75.
            if (nn != null && nn >= 0) {
                val showIndexs = prop.showTrackIndexes
                if (showIndexs?.isNotEmpty() == true) {
                    // idx of visible track
                    val origColTicks = prop.score.origColTicks[curMm]
                    if (val2.size < origColTicks.size) {
                        val nextColMs =
                            (if (nn < origColTicks.size - 1) origColTicks[nn + 1]
                            else curM.duration) - origColTicks[nn]
                        val ticks = origColTicks[nn] + (nextColMs * percentInBeat).toInt()
                        val tickIdx = curM.noteTicks.indexOfLast {
                            ticks >= it
                        }
                        note = tickIdx
                        percentInBeat = if (tickIdx < curM.noteTicks.size - 1) {
                            if (curM.noteTicks[tickIdx + 1] != curM.noteTicks[tickIdx])
                                (ticks - curM.noteTicks[tickIdx]).toDouble() /
                                    (curM.noteTicks[tickIdx + 1] - curM.noteTicks[tickIdx])
                            else
                                0.0
                        } else {
                            if (curM.duration != curM.noteTicks[tickIdx])
                                (ticks - curM.noteTicks[tickIdx]).toDouble() /
                                        (curM.duration - curM.noteTicks[tickIdx])
                            else
                                0.0
                        }
                    }
                }
            }

            // On the last column or with no column, the width includes the lead-in space of the
            // next measures, which extendMeasW adds.
            if (note == null || note + 1 >= val2.size) {
                mw += extendMeasW(curMm)
            }

            // With no column, the cursor sweeps from the first column to the measure end; for
            // example val2[0] = 10, mw = 110 and percent 0.5 add 60.
            if (note == null) {
                mX += if (val2.isNotEmpty()) val2[0] + (mw -
                        val2[0]) * percentInBeat else mw * percentInBeat
            } else {
                if (note < val2.size && note >= 0) {
                    // The cursor moves to the column and then across a share of the gap to the
                    // next column or measure end, and percentInBeat becomes a share of the
                    // measure. For example offsets [10, 50, 90], mw 130, column 1 and 0.5 add 70,
                    // giving 70 / 130 ≈ 0.54.
                    val percentTick = val2[note] / mw
                    mX += val2[note]
                    if (percentInBeat > 0) {
                        val fillLen = (if (note < val2.size - 1) {
                            val2[note + 1] - val2[note]
                        } else
                            mw - val2[note]) * percentInBeat
                        mX += fillLen
                        percentInBeat = percentTick + fillLen / mw
                    } else
                        percentInBeat = percentTick
                } else
                    percentInBeat = 0.0
            }

            // cursorWidth is in line heights, and the bar is placed around 0.7 line heights past
            // the column; for example width 0.4 with lineH 10 starts 5 units after mX.
            var cursorW: Double = cursorProp.cursorWidth * prop.lineH
            var cursorX: Double = (0.7 - cursorProp.cursorWidth / 2.0) * prop.lineH + mX

            // Loop in same line, or to next line
            if (endMm != null) {
                val c2 = prop.measureInfos[endMm]
                if (curM.liney.toInt() == c2.liney.toInt()) {
                    cursorX = c2.measureX()
                    if (endNn != null && endNn < c2.noteOffset.size && endNn >= 0)
                        cursorX += c2.noteOffset[endNn]
                } else
                    cursorX = curM.linex
                cursorW = mX - cursorX
                if (cursorW <= prop.lineH)
                    cursorW = prop.lineH
            }

            // All values are scaled by zoom. percentInBeat % 0.25 * 4 gives the position within
            // the current quarter of the measure, so 0.6 gives 0.4.
            return CursorPos(
                cursorX * prop.zoom,
                curM.liney * prop.zoom,
                cursorW * prop.zoom,
                curM.h * prop.zoom,
                if (endMm != null) 0.0 else
                    cursorProp.cursorMargin * prop.lineH * prop.zoom,
                curM.x * prop.zoom, percentInBeat % 0.25 * 4,
                curM.pagex * prop.zoom, pageSize.w * prop.zoom,
                curM.pageIdx,
                curM.topMargin * prop.zoom,
                curM.bottomMargin * prop.zoom,
                nextM?.run { (this.liney + this.h + this.bottomMargin) * prop.zoom },
                cursorNextLine?.first,
                cursorNextLine?.second,
                cursorNextLine?.third
            )
        }
    }

    /**
     * x, y, w and h are zoomed view coordinates. hMore is the extra cursor margin, which is 0 for
     * range cursors. The last three fields come from getNextLine.
     */
    data class CursorPos(
        val x: Double, val y: Double, val w: Double, val h: Double,
        val hMore: Double, val measureX: Double,
        val percentInBeat: Double, val pageX: Double, val pageW: Double, val pageIdx: Int,
        val curLineTopMargin: Double, val curLineBottomMargin: Double, val nextLineBottom: Double?,
        val cursorLine: Int?, val cursorNextLine: Int?, val cursorNextLineMm: Int?
    )

    /**
     * Dirty lines as (page index, line index)
     */
    fun getDirtyLines(): List<Pair<Int, Int>>? {
        if (prop._dirtyLines.isEmpty())
            return null

        /**
         * Dirty entries encode page * 10000 + line, so 20015 becomes (2, 15). The set is cleared
         * so each change is reported once.
         */
        val lines = prop._dirtyLines.map { Pair(it / 10000, it % 10000) }
        prop._dirtyLines.clear()
        return lines
    }

    data class NoteElemInfo(val trackId: Int, val mm: Int, val col: Int, val step: Int, val alter: Int?)

    private var noteElemInfos: MutableMap<String, NoteElemInfo>? = null

    /**
     * Get element info on touched
     */
    fun getElemInfo(elemId: String): NoteElemInfo? {
        // The element index over all parts is built on the first call and reused by later calls.
        if (noteElemInfos == null) {
            noteElemInfos = mutableMapOf()
            prop.score.parts.forEachIndexed { partIdx, p ->
                p.measures.forEachIndexed { mm, m ->
                    val colX = prop.score.measInfo[mm]
                    m.notes.forEach { n ->
                        n.elems?.forEach {
                            if (it.id != null)
                                noteElemInfos!![it.id!!] = NoteElemInfo(
                                    partIdx, mm,
                                    n.col ?: (n.colx ?: n.x).let { dd ->
                                        val idx = colX.indexOf(dd)
                                        if (idx >= 0) idx else {
                                            var i: Int? = null
                                            colX.forEachIndexed { ll, tt ->
                                                if (i == null && dd <= tt)
                                                    i = when (ll) {
                                                        0 -> 0
                                                        else -> if (dd - colX[ll - 1] < tt - dd) ll - 1 else ll
                                                    }
                                            }
                                            if (i == null) if (colX.isEmpty()) 0 else colX.size - 1 else i!!
                                        }
                                    },
                                    it.step,
                                    it.acc?.accType?.alter()
                                )
                        }
                    }
                }
            }
        }

        return noteElemInfos?.get(elemId)
    }

    /**
     * x is divided by zoom, then tested against pages, lines and measures using measW. The result
     * holds the measure index and the x offset inside it.
     */
    fun getMeasure(xx: Float): Pair<Int, Double>? {
        val x = xx / prop.zoom

        for (page in drawPages) {
            if (x < page.pos.x || x >= page.pos.x + page.pos.w)
                continue
            val pg = x - page.pos.x
            for (it in page.drawLines) {
                if (it !is DrawScoreLine)
                    continue
                if (pg < it.pos.x || pg >= it.pos.x + it.pos.w)
                    continue

                for (mm in it.musLine.m1 until it.musLine.m2) {
                    val measureI = prop.measureInfos[mm]

                    if (pg >= measureI.x + measureI.linex &&
                        pg < measureI.x + measureI.linex + measW(measureI)
                    ) {
                        return Pair(mm, pg - measureI.x - measureI.linex)
                    }
                }
            }
        }
        return null
    }

    /**
     * Hit-tests a view point against pages, lines and measures. The result holds the measure, the
     * column and the offset as a share of the measure width w.
     */
    fun getMeasureIdx(
        x: Float,
        y: Float
    ): Triple<Int, Int, Double>? {
        val xx = x / prop.zoom
        val yy = y / prop.zoom

        for (page in drawPages) {
            if (xx < page.pos.x || xx >= page.pos.x + page.pos.w ||
                yy < page.pos.y || yy >= page.pos.y + page.pos.h
            )
                continue
            val pg = xx - page.pos.x
            val pgy = yy - page.pos.y
            for (it in page.drawLines) {
                if (it !is DrawScoreLine) continue
                if (pg < it.pos.x || pg >= it.pos.x + it.pos.w) continue
                if (pgy < it.pos.y || pgy >= it.pos.y + it.pos.h) continue

                for (mm in it.musLine.m1 until it.musLine.m2) {
                    val measureI = prop.measureInfos[mm]

                    if (pg >= measureI.x + measureI.linex &&
                        pg < measureI.x + measureI.linex + measureI.w
                    ) {
                        val offsetX = pg - measureI.x - measureI.linex
                        // Search from the last note backwards
                        for ((nn, noteX) in measureI.noteOffset.withIndex().reversed()) {
                            // Add offset 10 for extended click area
                            if (offsetX >= noteX - 10) {
                                // No visible note in this column
                                if (!hasBlackNotes(measureI.mm, noteX))
                                    return null

                                // Correction if invisible track(s) is included
                                var notes: Int = nn
                                val showIndexs = prop.showTrackIndexes

                                // With hidden tracks, the visible column is mapped back to the
                                // last original column at or before its tick.
                                if (showIndexs?.isNotEmpty() == true) {
                                    val origColTicks = prop.score.origColTicks[mm]
                                    if (origColTicks.size != measureI.noteTicks.size) {
                                        val tick = measureI.noteTicks[nn]
                                        notes = origColTicks.indexOfLast {
                                            tick >= it
                                        }
                                    }
                                }
                                return Triple(mm, notes, offsetX / measureI.w)
                            }
                        }
                        return Triple(mm, 0, offsetX / measureI.w)
                    }
                }
            }
        }
        return null
    }

    /**
     * Returns the zoomed x of a column's start or end and the line's top and bottom y, or null if
     * measure mm is not laid out.
     */
    fun getNotePos(
        mm: Int, note: Int,
        isStartPos: Boolean
    ): Triple<Double, Double, Double>? {

        for (page in drawPages) {
            for (it in page.drawLines) {
                if (it !is DrawScoreLine)
                    continue

                val l = it

                for (mmm in l.musLine.m1 until l.musLine.m2) {
                    if (mmm == mm) {
                        val measureI = prop.measureInfos[mmm]
                        val y0 = page.pos.y + l.pos.y
                        val x0 = page.pos.x + l.pos.x + measureI.x + measureI.linex
                        // For offsets [10, 40, 70] and width 100: the start of column 0 is 0 and
                        // of column 1 is 40; the end of column 1 is 70 and of column 2 is 100.
                        val noteX0 = if (isStartPos) {
                            if (note == 0) 0.0
                            else if (note >= measureI.noteOffset.size)
                                measureI.noteOffset.last()
                            else measureI.noteOffset[note]
                        } else
                            if (note >= measureI.noteOffset.size - 1)
                                measureI.w
                            else measureI.noteOffset[note + 1]

                        return Triple(
                            (x0 + noteX0) * prop.zoom, y0 * prop.zoom, (y0 + l.pos.h) * prop.zoom
                        )
                    }
                }
            }
        }
        return null
    }

    fun getOrigFifths(): Int {
        // Prefers the key held by the transposer's original score, once transposeKey has created
        // one.
        return transObj?.origScore?.fifths ?: prop.score.fifths
    }

    /**
     * Measures are listed in layout order with zoomed rectangles. Each page lists its lines as a
     * first measure and a count, or null when it has no score line.
     */
    fun getScoreInfo(): IScoreView.ScoreLayout {
        val rr = mutableListOf<IScoreView.MeasureInfo>()
        val pps = drawPages.mapIndexed { ii, it ->
            val ll = mutableListOf<IScoreView.LineInfo>()

            for (dd in it.drawLines) {
                if (dd !is DrawScoreLine)
                    continue
                val ld = dd
                for (mm in ld.musLine.m1 until ld.musLine.m2) {
                    val m = prop.measureInfos[mm]
                    rr.add(
                        IScoreView.MeasureInfo(
                        mm,
                        Rect(
                            (prop.zoom*(m.x+m.linex)).toInt(), (prop.zoom*m.linePos.y).toInt(),
                            (prop.zoom*(m.x+m.linex+m.w)).toInt(), (prop.zoom*(m.linePos.y+m.linePos.h)).toInt()
                        ),
                        (prop.zoom*ld.musLine.topMargin).toInt(),
                        prop.zoom,
                        if (m.noteOffset.isEmpty()) null else m.noteOffset
                    ))
                }
                ll.add(IScoreView.LineInfo(ld.musLine.m1, ld.musLine.m2 - ld.musLine.m1))
            }

            IScoreView.PageInfo(ii, Rect(it.left(), it.top(), it.right(), it.bottom()), ll.ifEmpty{ null })
        }

        return IScoreView.ScoreLayout(pps, rr)
    }

    fun getTouchedButton(x: Float, y: Float): ScoreButton? {
        if (scoreButtons == null) return null

        // Button positions are compared directly with x and y, with no zoom scaling, and edges
        // count as inside.
        return scoreButtons!!.firstOrNull {
            x >= it.pos.x && x <= it.pos.x + it.pos.w &&
                    y >= it.pos.y && y <= it.pos.y + it.pos.h
        }
    }

    fun hilightMeasures(
        measureIdxs: IntRange,
        bodyColor: Int? = null, headTailColor: Int? = null
    ) {
        // The range covers whole measures: column 0 up to Int.MAX_VALUE. headTailColor is stored,
        // while updateHilightMeasures reads only bodyColor and bodyMargin.
        val range = HilightMeasureRange(
            measureIdxs.first, 0, measureIdxs.last, Int.MAX_VALUE,
            bodyColor, headTailColor
        )
        highlightMeasures = if (highlightMeasures == null) listOf(range) else
            highlightMeasures!!.toMutableList().also { it.add(range) }
        updateHilightMeasures()
    }

    fun measureCount(): Int {
        return prop.score.parts.firstOrNull()?.measures?.size ?: 0
    }

    /**
     * For pages-mode, recal the layout when change the size of screen or ...
     */
    fun setDisplayMode(
        mode: IScoreView.DisplayMode, width: Double, height: Double,
        zoomPercent: Double,
        lineCentre: Int?, lineOffsetInScreen: Int?
    ) {
        displayMode = mode
        displayWidth = width
        displayHeight = height
        // oneLine is set before relayout because calcLineH, checkLargestLineH, createMeasureInfos
        // and the mode layout all read it.
        prop.oneLine = displayMode == IScoreView.DisplayMode.OneLine

        // relayout!!
        reLayoutScore(zoomPercent)
        // after zomming layout
        createMeasureInfos()
        // Pending dirty lines are dropped because the whole layout is rebuilt.
        prop._dirtyLines.clear()
        prop.setJianpuFifthsPos(jpScore, mode == IScoreView.DisplayMode.OneLine)

        when (displayMode) {
            IScoreView.DisplayMode.OnePage -> {
                setOnePageMode(width, height)
            }

            IScoreView.DisplayMode.OneLine -> {
                setOnelineMode(width, height, lineCentre, lineOffsetInScreen)
                // The ids collected by checkOnelineAnimateNotes are placed at x 0, y 200.
                prop.animatedNotes?.forEach {
                    prop.setItemPos(it, 0.0, 200.0)
                }
            }

            IScoreView.DisplayMode.HPages -> {
                setHPagesMode(height)
            }

            else -> TODO("Error, to be implement for mode: $mode")
        }

        // Measure geometry is filled only after the mode layout exists, and overlays are reapplied
        // on top of it.
        updateMeasurePos()
        updatePostDisplay()

        if (prop.scoreSettings.isShowVersion) {
            val verStr = "v${BleScanner.versionName()}.${BleScanner.versionCode()}" + "(${prop.score.version ?: "0"})"
            // The font size is divided by zoom so the version text keeps its on-screen size at any
            // zoom.
            val fontSize = 2.0* prop.normalLineH/prop.zoom
            drawPages.firstOrNull()?.let {
                // 左下角显示版本号
                val xx = if (mode == IScoreView.DisplayMode.OneLine)
                    prop.normalLineH + fontSize else
                    prop.normalLineH + fontSize/2
                val yy = when {
                    mode == IScoreView.DisplayMode.HPages && height > 200 ->
                        it.pos.h - prop.normalLineH - fontSize*2
                    mode == IScoreView.DisplayMode.OneLine ->
                        it.pos.h - fontSize
                    else ->
                        it.pos.h - 10*prop.normalLineH
                }

                it.addTextLine(
                    verStr, xx, yy,
                    Color.argb(0.3f, 0f, 0f, 0f), fontSize
                )
            }
        }
    }

    fun setElemVisible(id: String, visible: Boolean) {
        elemsVisible[id] = visible
        updateElemVisible()
    }

    /**
     * A null color resets the tracks' item colors and forgets them; otherwise the color is stored.
     * Every stored style is then reapplied.
     */
    fun setTrackStyle(trackIndexes: List<Int>, color: Int?) {
        trackIndexes.forEach { ti ->
            if (color == null) {
                prop.setItemsColor(trackId(ti), null)
                trackStyles.remove(ti)
            } else
                trackStyles[ti] = color
        }

        updateTrackStyle()
    }

    fun showJianpu(scoreMode: IScoreView.ScoreMode) {
        prop.scoreMode = scoreMode
        prop.jianpu = scoreMode == IScoreView.ScoreMode.JianPu ||
                scoreMode == IScoreView.ScoreMode.JianPuFixDo

        // Switching notation swaps the whole score model. A transposition held in prop is then
        // applied to the newly chosen copy.
        prop.score = if (prop.jianpu) jpScore else wxpScore

        Logger.getInstance().i("xmlscore", "change showJianpu prop.transposeToFifths=${prop.transposeToFifths} prop.instrumentFifths=${prop.instrumentFifths}")

        if (prop.transposeToFifths != prop.score.fifths || prop.instrumentFifths != 0)
            transposeKey(calcTransposeFifths(), null)

        // Jianpu maps to 1 and Western to 0, whatever the exact mode.
        drawingData.scoreMode = if (prop.jianpu) 1 else 0
    }

    /**
     * Turns track indexes into indexes of line staves, each covering its staves' tracks. For
     * example staves [2, 1] map tracks [1, 2] to [0, 1]. A null list shows every staff. Measure
     * numbers are then reset on every line.
     */
    fun showTracks(tracks: List<Int>? = null) {
        prop.showTrackIndexes = tracks
        if (tracks != null) {
            val line = wxpScore.lines.first()
            var trackId = 0
            val newTracks = mutableListOf<Int>()

            line.lineStaves.forEachIndexed { ss, d ->
                for (it in 0 until if (d.staves >= 1) d.staves else 1) {
                    if (tracks.contains(trackId + it)) {
                        if (!newTracks.contains(ss)) newTracks.add(ss)
                    }
                }
                trackId += d.staves
            }

            prop.showTrackIndexes = newTracks
        }

        prop.score.lines.forEach { it.setMeasureNum(prop.score.parts) }
    }

    private var transObj: MusicTrans? = null

    fun transposeKey(newFifths: Int?, transposeInScale: Int?): Int {
        if (transObj == null)
            // The transposer is created once from both copies, so it keeps their original state
            // for later calls and for getOrigFifths.
            transObj = MusicTrans(wxpScore, jpScore)

        val change = transObj!!.transposeKey(prop.score, newFifths, transposeInScale, prop.jianpu)

        // update fifths of each measures
        val p = prop.score.parts.first()

        var nf = 0
        var nn = 0
        // Each measure takes the key of the nearest earlier measure with a key change. The search
        // never goes below the last change found, and it carries the previous key forward. For
        // example, changes at measure 0 (2) and 5 (-1) give 2 to measures 0–4 and -1 from 5.
        prop.measureInfos.forEach { mInfo ->
            // search backwards for the last measure with fifths
            for (m in mInfo.mm downTo nn) {
                if (m >= p.measures.size)
                    break
                val fifths = p.measures[m].fifths
                if (fifths != null) {
                    nn = m
                    nf = fifths.fifths
                    break
                }
            }
            mInfo.fifths = nf
        }

        // A Western key change can alter accidental widths, so measure margins are cleared and
        // each laid-out line recomputes its margins.
        if (!prop.jianpu) {
            // Clear all measure margins
            prop.score.parts.forEach { p1 ->
                p1.measures.forEach{m1 ->
                    m1.margins = null
                }
            }
            drawPages.forEach {
                it.drawLines.forEach{it1 ->
                    if (it1 is DrawScoreLine)
                        it1.musLine.setMargin(prop.score.parts, prop.lineH, prop.scoreSettings.isShowMetronome)
                }
            }
        }

        return change
    }

    fun updateTrackStyle() {
        // Applies every stored track color to the draw items under that track's id.
        trackStyles.forEach{ ts ->
            prop.setItemsColor(trackId(ts.key), ts.value)
        }
    }

    fun zoomScore(scale: Double) {
        // Scales outside 0.4 to 3.1 are ignored, and the check includes both ends.
        if (scale !in 0.4..3.1)
            return

        if (!isDrawing) {
            // lineH is set straight to 10 times the scale; the next calcLineH recomputes it as
            // normalLineH times this scale.
            prop.scaleLineH = scale
            prop.lineH = 10 * scale
            drawingData.lineH = prop.lineH
        }
    }
}
