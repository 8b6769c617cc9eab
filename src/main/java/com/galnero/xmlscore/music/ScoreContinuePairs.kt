/*
 * Walks every line and staff of a laid-out score once, at construction, and builds copies of
 * slurs, ties, wavy lines, pedal lines and positioned directions whose ends run past a line's
 * right edge, so they can be drawn again on later lines. For each measure, measureX holds the
 * summed widths of the earlier measures on the line, and the helpers compare overflow against the
 * line width. They clip the originals' end coordinates in place and append duplicates to a
 * per-staff list. Those duplicates are filed under line index plus continueOffset and the part
 * index, and getContinuePDirs reads them back. The helpers also raise later lines' topMargin and
 * set ending-bracket coordinates on the measures.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.model.MeasureEnd
import com.galnero.xmlscore.model.MeasurePDir
import com.galnero.xmlscore.model.MusLine
import com.galnero.xmlscore.model.MusMeasure
import com.galnero.xmlscore.model.MusPart
import com.galnero.xmlscore.model.NotePair
import com.galnero.xmlscore.model.PairType
import kotlin.math.abs

/**
 * Computes continuation duplicates for slur/tied/wavyLine pairs, pedal lines and directions
 * that run past the end of a line. Each [MeasurePDir] placed on a later line is a copy with
 * [MeasurePDir.continueOffset]; [getContinuePDirs] returns them per line and part.
 */
class ScoreContinuePairs(
    private var prop: ScoreProp,
    private val lines: List<MusLine>,
) {
    /**
     * `target line index -> (part index -> pdirs)`. The duplicates live on a later line,
     * `continueOffset` lines after the line they continue from.
     */
    private var continues: MutableMap<Int, MutableMap<Int, MutableList<MeasurePDir>>> = mutableMapOf()

    init {
        // Running here fills continues before any getContinuePDirs call; it reads line and measure
        // widths, so those must be final before this object is built.
        checkContinues()
    }

    private fun checkContinues() {
        val lineH = prop.lineH
        lines.forEachIndexed { lineIndex, line ->
            line.lineStaves.forEach { superLS ->
                val parti = superLS.parti
                val part: MusPart = prop.score.parts[parti]
                val lineOffsetPDirs = mutableListOf<MeasurePDir>()
                // Without a stored key width the estimate is (|fifths| + 6) * lineH, e.g. fifths =
                // -3 and lineH = 10 give 90.
                var keyWidth = part.measures[line.m1].keyw ?: ((abs(superLS.fifths) + 6) * lineH)
                var measureX = 0.0
                for (i in line.m1 until line.m2) {
                    val measureInfo = prop.measureInfos[i]
                    val measure: MusMeasure = part.measures[measureInfo.mm]
                    // Every helper gets measureX before this measure's width is added, so a
                    // measure-relative x becomes a line x by adding measureX.
                    measure.pdirs?.let { continuePDirs(lineOffsetPDirs, it, lineIndex, measureX) }
                    continueDirs(lineOffsetPDirs, measure, i, line, measureX)
                    // Jianpu passes a key width of 0, so slur overflow is not reduced by a key
                    // signature.
                    continueSlurs(
                        lineOffsetPDirs,
                        i,
                        part,
                        lineIndex,
                        measureX,
                        if (prop.jianpu) 0.0 else keyWidth,
                    )
                    measure.ends?.let {
                        continueEnds(measure, line, part, measureInfo, superLS.fifths, measureX)
                    }
                    // Accumulates the left edge of the next measure within this line.
                    measureX += measureInfo.w
                }
                // Only this staff is skipped; the other staves of the line are still processed.
                if (lineOffsetPDirs.isEmpty()) return@forEach
                for (pd in lineOffsetPDirs) {
                    // Duplicates without an offset, such as the pedal line copy and the
                    // first-element slur copy, go to the next line.
                    val continueOffset = pd.continueOffset ?: 1
                    val atLine = continues
                        .getOrPut(lineIndex + continueOffset) { mutableMapOf() }
                    atLine.getOrPut(parti) { mutableListOf() }.add(pd)
                }
            }
        }
    }

    private fun continueDirs(
        lineOffsetPDirs: MutableList<MeasurePDir>,
        measure: MusMeasure,
        measureIndex: Int,
        line: MusLine,
        measureX: Double,
    ) {
        val dirs = measure.dirs ?: return
        // The last measure has no successor, so its continuation keeps a key width of 0.
        val nextMeasureInfo = if (measureIndex < prop.measureInfos.size - 1) {
            prop.measureInfos[measureIndex + 1]
        } else null
        // Zero means there is no following key width to subtract.
        val nextMeasureKeywidth = nextMeasureInfo?.keyw ?: 0.0
        dirs.forEach { dir ->
            // Only pedal lines are continued.
            if (dir.type != "pedal" || dir.line != true) return@forEach
            if (prop.oneLine) {
                // Single-line: positions are shifted by the key width.
                dir.x1 = dir.param.x - (measure.keyw ?: 0.0)
                dir.stopx?.let {
                    dir.x2 = it - (measure.keyw ?: 0.0)
                    // When the stop lies past this measure's width, it sits in the next measure,
                    // so that measure's key width is subtracted instead.
                    if (nextMeasureKeywidth > 0.0 && it > measure.w) {
                        dir.x2 = it - nextMeasureKeywidth
                    }
                }
                return@forEach
            }
            dir.x1 = dir.param.x
            dir.stopx?.let { stopX ->
                dir.x2 = stopX
                // How far the pedal line runs past the end of the current line.
                var outruning = measureX + stopX - line.w
                if (outruning > 0) {
                    // The original line is clipped at the line end, 100 in the example above.
                    dir.x2 = line.w - measureX
                    val maxLineW = prop.lineH * 6  // 延续部分的起点不超过 6 个 lineH
                    val y = dir.stopy ?: dir.param.y
                    // Start of the copy: 6 * lineH when the overflow exceeds that, else overflow
                    // minus one lineH; with lineH 10 and overflow 50 this is 40.
                    val startX = if (outruning > maxLineW) maxLineW else outruning - prop.lineH
                    val p = MeasurePDir(
                        type = "line",
                        staff = dir.staff,
                        x1 = startX,
                        y1 = y,
                        y2 = y,
                    )
                    // The copy never extends beyond one line width, so a pedal line continues onto
                    // one following line only.
                    p.x2 = if (outruning > line.w) line.w else outruning
                    lineOffsetPDirs.add(p)
                }
            }
        }
    }

    private fun continueEnds(
        measure: MusMeasure,
        line: MusLine,
        part: MusPart,
        measureInfo: MeasureInfo,
        fifth: Int,
        measureX: Double,
    ) {
        val ends = measure.ends ?: return
        val lineH = prop.lineH
        // Reset on every call, so an ending that no longer crosses a break is not left marked.
        ends.discontinue = false
        // An ending that starts on the line's first measure is indented past the clef and key: 0.5
        // lineH in jianpu, else (|fifth| + 6) * lineH.
        ends.x1 = if (prop.jianpu) {
            if (ends.m1 == line.m1) lineH * 0.5 else 0.0
        } else {
            if (ends.m1 == line.m1) (lineH * (abs(fifth) + 6)) else 0.0
        }
        var width = measureInfo.w
        val keyWidth = measureInfo.keyw
        if (prop.oneLine && keyWidth != null) {
            // 单行模式减去调号的占位宽度.
            width -= keyWidth
        }
        // Adds the widths of the following measures the ending covers, minus their key widths in
        // single-line mode.
        if (ends.m2 > ends.m1) {
            for (i in ends.m1 + 1..ends.m2) {
                val ms = part.measures[i]
                width += ms.w
                if (prop.oneLine && ms.keyw != null) width -= ms.keyw!!
                // Reaching line.m2 means the ending crosses the line break: its width is clipped
                // to the rest of the line and a stop-only ending is stored on measure m2.
                if (i >= line.m2) {
                    ends.discontinue = true
                    width = line.w - measureX
                    // set stopEnds flag in the ending measure
                    val stopMeasure = part.measures[ends.m2]
                    val stopEnds = MeasureEnd(ends.m2, ends.m2, ends.y, stop = true)
                    // The stop bracket ends 6 units before the right edge of measure m2.
                    stopEnds.x2 = stopMeasure.w - 6
                    stopMeasure.stopEnds = stopEnds
                    break
                }
                if (i == ends.m2) break
            }
        }
        // E.g. a one-measure ending of width 120 ends its bracket at 115.
        ends.x2 = width - 5
    }

    private fun continuePDirs(
        lineOffsetPDirs: MutableList<MeasurePDir>,
        pdirs: List<MeasurePDir>,
        lineIndex: Int,
        measureX: Double,
    ) {
        // x2 and continueOffset are reset from stopx first, so a direction that no longer
        // overflows keeps its full length.
        pdirs.forEach { pd ->
            pd.x2 = pd.stopx ?: 0.0
            pd.continueOffset = null
            // Single-line layout has no line breaks, so nothing is split.
            if (prop.oneLine) return@forEach
            val line = lines[lineIndex]
            var outruning = measureX + pd.x2 - line.w
            if (outruning <= 0) {
                return@forEach
            }
            var offset = 1
            // One copy per following line, starting 8 * lineH in and at the original's end height;
            // e.g. overflow 700 over lines of width 500 yields copies with x2 500 at offset 1 and
            // x2 200 at offset 2.
            while (outruning > 0) {
                // Overflow beyond the last line is dropped.
                if (lineIndex + offset >= lines.size) break
                val nextLine = lines[lineIndex + offset]
                val x = if (outruning > nextLine.w) nextLine.w else outruning
                val p = pd.copy(
                    x1 = 8 * prop.lineH,
                    y1 = pd.y2,
                )
                p.x2 = x
                p.continueOffset = offset
                lineOffsetPDirs.add(p)
                outruning -= nextLine.w
                offset++
                if (nextLine.topMargin < (20.0 - pd.y2)) {
                    // Raises the next line's top margin to at least 20 - y2, e.g. 25 for y2 = -5.
                    nextLine.topMargin = (20.0 - pd.y2)
                }
            }
            // The original ends at its line's right edge; offset 0 marks it as the split start.
            pd.x2 = line.w - measureX
            pd.continueOffset = 0
        }
    }

    private fun continueSlurs(
        lineOffsetPDirs: MutableList<MeasurePDir>,
        measureIndex: Int,
        part: MusPart,
        fromLine: Int,
        measureX: Double,
        keyWidth: Double,
    ) {
        val lineH = prop.lineH
        val measureInfo = prop.measureInfos[measureIndex]
        val measure: MusMeasure = part.measures[measureInfo.mm]
        val nextMeasureInfo = if (measureIndex < prop.measureInfos.size - 1) {
            prop.measureInfos[measureIndex + 1]
        } else null
        val line = lines[fromLine]
        measure.notes.forEach { note ->
            if (note.elems == null || note.elems!!.isEmpty()) return@forEach
            // Vertical offset for upward slurs, taken from the first element's line.
            var slurDir = (4 - note.elems!!.first().line) * lineH / 2.0
            note.elems!!.forEachIndexed { idx, elem ->
                val pairs = elem.pairs ?: return@forEachIndexed
                val lineOffset = (4 - elem.line) * lineH / 2.0
                var slurStaff = elem.staff ?: note.staff
                for (pair in pairs) {
                    // Only slurs, ties and wavy lines are continued; other pairs are ignored.
                    if (pair.pairType != PairType.slur &&
                        pair.pairType != PairType.tied &&
                        pair.pairType != PairType.wavyLine
                    ) continue
                    // End of the pair in line coordinates, measured from the line start.
                    var lineWidth = pair.x2 + measureX + note.x
                    var slurOffset = if (pair.up && pair.pairType == PairType.slur) slurDir else lineOffset
                    // Stale continuation points are cleared when absent or in jianpu, where they
                    // are not used.
                    if (pair.contx == null || prop.jianpu) {
                        pair.contx = null
                        pair.conty = null
                    }
                    // Single-line mode only records where a pair resumes in the next measure and
                    // never creates duplicates.
                    if (prop.oneLine) {
                        // In single-line mode, a pair ending past the current measure
                        // continues at the next measure's offset.
                        if (nextMeasureInfo != null &&
                            nextMeasureInfo.offsetX != 0.0 &&
                            (pair.x2 + note.x) > measureInfo.w
                        ) {
                            pair.contx = pair.x2 + nextMeasureInfo.offsetX
                            pair.conty = pair.y2
                        }
                        continue
                    }
                    // A pair ending past this measure shifts its end by the next measure's
                    // offsetX, and its continuation point is recorded.
                    if (nextMeasureInfo != null &&
                        (pair.x2 + note.x) > measureInfo.w &&
                        nextMeasureInfo.offsetX != 0.0
                    ) {
                        lineWidth += nextMeasureInfo.offsetX
                        pair.contx = pair.x2 + nextMeasureInfo.offsetX
                        pair.conty = pair.y2
                    }
                    // Part of the pair that runs past the end of the current line.
                    val overflow = lineWidth - line.w - keyWidth
                    // Only the first element gets this copy, dropped by 2.3 lineH per extra
                    // element, e.g. 3 elements and lineH 10 give -46.
                    if (idx == 0 && (line.w + lineH) < lineWidth) {
                        var down = -(note.elems!!.size - 1.0) * lineH * 2.3
                        val slur = slurPair(
                            pair.copy(x1 = 0.0, x2 = overflow),
                            slurStaff,
                            0.0,
                            down,
                        )
                        slur.jianpu = true
                        lineOffsetPDirs.add(slur)
                    }
                    if (pair.cx1 == null && pair.cy1 == null) {
                        // Pairs without control points need more than 2 lineH of overflow; each
                        // copy starts at x 0 on its line, offset loopIdx lines ahead.
                        if ((line.w + 2.0 * lineH) < lineWidth) {
                            var loopIdx = 1
                            var curX2 = overflow
                            while (curX2 > 0.0) {
                                // E.g. overflow 900, line.w 500 and keyWidth 60 give x2 440 at
                                // offset 1, then x2 400 at offset 2.
                                val pair1 = pair.copy(
                                    x1 = 0.0,
                                    x2 = if (curX2 > line.w) (line.w - keyWidth) else curX2,
                                    y1 = pair.y2,
                                )
                                lineOffsetPDirs.add(slurPair(pair1, slurStaff, keyWidth, slurOffset, loopIdx))
                                curX2 -= line.w
                                loopIdx++
                            }
                            // The original's continuation point is set to the line end, measured
                            // from the note.
                            pair.contx = line.w - measureX - note.x
                            pair.conty = pair.y1
                        }
                    } else {
                        // Curved pairs with control points give their copies the second-half
                        // controls cbx2/bx2 and cby2/by2.
                        var loopIdx = 1
                        var curX2 = overflow
                        while (curX2 > 0.0) {
                            // The copy's start sits 1.5 lineH before the pair end when the
                            // overflow is under 10, else at -10; a cx2 value overrides both.
                            var startX = if (overflow < 10.0) pair.x2 - 1.5 * lineH else -10.0
                            pair.cx2?.let { startX = it + overflow }
                            val p = pair.copy(
                                x1 = startX,
                                x2 = if (curX2 > line.w) (line.w - keyWidth) else curX2,
                                y1 = pair.cy2 ?: pair.y2,
                                cbx1 = pair.cbx2,
                                cbx2 = pair.bx2,
                                cby1 = pair.cby2,
                                cby2 = pair.by2,
                            )
                            if (pair.contbx != null) {
                                pair.contbx = null
                                pair.contby = null
                            }
                            lineOffsetPDirs.add(slurPair(p, slurStaff, keyWidth, slurOffset, loopIdx))
                            curX2 -= line.w
                            loopIdx++
                        }
                        // The original keeps its first-half control points as its continuation,
                        // set even when the overflow is not positive.
                        pair.contx = pair.cx1
                        pair.conty = pair.cy1
                        pair.contbx = pair.cbx1
                        pair.contby = pair.cby1
                    }
                    // adjust line-top.
                    // the slur is higher than a fixed height, we should
                    // enhance the next line's top margin, making the slur's height visible.
                    if (pair.top != null && fromLine < lines.size - 1) {
                        val nextLine = lines[fromLine + 1]
                        if (nextLine.topMargin < pair.top!!) nextLine.topMargin = pair.top!!
                    }
                }
            }
        }
    }

    /**
     * Ties are emitted with type "slur"; slurs and wavy lines use their enum name; slurx and slury
     * carry the key-width and vertical offsets.
     */
    private fun slurPair(pair: NotePair, staff: Int, slurx: Double, slury: Double, continueOffset: Int? = null): MeasurePDir {
        val p = MeasurePDir(
            type = if (pair.pairType == PairType.tied) "slur" else pair.pairType.name,
            staff = staff,
            x1 = pair.x1,
            y1 = pair.y1,
            y2 = pair.y2,
        )
        p.slur = pair
        p.slurx = slurx
        p.slury = slury
        p.x2 = pair.x2
        p.continueOffset = continueOffset
        return p
    }

    /** Continuation duplicates placed on line [lineIndex] for part [partIndex]. */
    fun getContinuePDirs(lineIndex: Int, partIndex: Int): List<MeasurePDir>? =
        continues[lineIndex]?.get(partIndex)
}
