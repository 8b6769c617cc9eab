/*
 * Lays out a score for drawing: for each measure it collects the columns, meaning the distinct
 * start ticks with their left and right padding, and the notes at each tick. It then splits the
 * measures into lines and gives new x positions to notes, directions, harmonies and lyrics.
 * Columns come from sortNotes and addTick, lines from one of three grouping functions, and x from
 * setNoteJpx, with getJpX mapping old positions onto new ones. The file-level lineGroup list is
 * cleared by calJianpuPos, filled by a grouping function, then read by the per-line loop.
 * calPairsPos and calcLineStaffMargin are separate passes that read the lines and measure widths
 * calJianpuPos writes into the score data.
 */
package com.galnero.xmlscore.music

import app.logging.Logger
import app.logging.TextMeasure
import com.galnero.xmlscore.model.ArtType
import com.galnero.xmlscore.model.MeasureNote
import com.galnero.xmlscore.model.MusLine
import com.galnero.xmlscore.model.MusLineStaff
import com.galnero.xmlscore.model.MusMeasure
import com.galnero.xmlscore.model.MusPart
import com.galnero.xmlscore.model.MusScoreData
import com.galnero.xmlscore.model.MusTime
import com.galnero.xmlscore.model.NoteLyric
import com.galnero.xmlscore.model.NoteRest
import com.galnero.xmlscore.model.PairType
import com.galnero.xmlscore.model.StaffDetails
import com.galnero.xmlscore.model.StemType
import com.galnero.xmlscore.view.IScoreView
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Runs in three stages: per-measure column collection, grouping of measures into lines, then a
 * per-line pass that fixes widths, places every measure with setNoteJpx and aligns lyrics and
 * harmonies. The final pass sets pair stop x, which needs every measure placed. roundRate is the
 * line height and serves as the basic spacing unit throughout.
 */
fun calJianpuPos(data: MusScoreData, prop: ScoreProp) {
    val roundRate = prop.lineH
    val jianpu = prop.jianpu
    // Uniform spacing needs both flags; with it, every kept measure goes on a single line and x
    // comes from tick times a fixed tick width instead of column spacing.
    val uniformOneLine = prop.uniformOneLine && prop.oneLine
    val showTrackIndexes = prop.showTrackIndexes
    // True only in jianpu mode with a sing mode other than Normal; it selects per-measure spacing
    // and sentence-based line breaks.
    val solfeggeMove = prop.jianpu && prop.jianpuSingMode != IScoreView.JianpuSingMode.Normal

    // Called before anything else reads data.page, because it resets data.page.x to 0.
    val lineLayout = getLineLayout(data, roundRate, solfeggeMove, prop)

    // Part 0 is the reference for the measure count, lyrics, time signatures and key changes in
    // the rest of this function.
    val part0 = data.parts[0]

    var measCnt = part0.measures.size
    if (uniformOneLine) {
        // drop trailing measures in which every note is hidden
        for (i in part0.measures.size - 1 downTo 0) {
            // A measure counts as hidden only when no part has a visible note in it; a measure
            // with no notes at all counts as hidden too. The scan stops at the last visible
            // measure, so hidden measures in the middle are kept, and if all are hidden measCnt
            // drops to 0.
            val hide = !data.parts.any { part ->
                part.measures[i].notes.firstOrNull { !it.hide } != null
            }
            if (!hide) break
            measCnt--
        }
    }

    // Holds one item per kept measure, indexed by measure number, because the loop starts at
    // measure 0.
    val lineTotalTicks = ArrayList<TotalTickItem>()
    var totalCols = 0.0
    var minTick = 240
    // Changes only in sing mode when part 0 has lyrics in a measure; the value is then fixed by
    // the sing mode and used for every line.
    var lyricFontSize = 24.0
    for (mm in 0..<measCnt) {
        // cols is sorted by tick and merges the columns of every shown part; sortedNotes maps each
        // start tick to all notes starting there.
        val (cols, sortedNotes) = sortNotes(data, mm, roundRate, jianpu, solfeggeMove, showTrackIndexes)
        if (sortedNotes.isNotEmpty()) {
            val ticks = sortedNotes.values.minOf { notes -> notes.minOf { n -> n.ticks } }
            minTick = min(minTick, ticks)
        }
        val item = TotalTickItem(mm, cols, sortedNotes)
        lineTotalTicks.add(item)
        // totalCols counts columns over all kept measures and feeds the uniform-line tick width
        // rule below.
        totalCols += cols.size
        // In sing mode each measure stores its own column spacing. Example with roundRate 10:
        // SingScore gives 35 and the other sing mode gives 25. With lyrics, the other mode sets
        // font size 50, which exceeds 25, so seg becomes 50*10/10 = 50. SingScore's font size 17.5
        // leaves seg at 35.
        if (solfeggeMove) {
            item.seg = if (prop.jianpuSingMode == IScoreView.JianpuSingMode.SingScore) {
                3.5 * roundRate
            } else {
                roundRate * 2.5
            }
            if (part0.measures[mm].notes.firstOrNull { it.lyrics != null } != null) {
                lyricFontSize = if (prop.jianpuSingMode == IScoreView.JianpuSingMode.SingScore) {
                    17.5
                } else {
                    50.0
                }
                if (lyricFontSize > 25.0) {
                    item.seg = lyricFontSize * roundRate / 10
                }
            }
        }
    }

    // lineGroup is file-level state; it must be emptied here because every grouping function only
    // appends to it.
    lineGroup = ArrayList()
    // Grouping uses the wider of the first-line and later-line widths, so the first line, which is
    // narrower when its part names are wider, can be filled a little past its own width.
    val lineW = max(lineLayout.lineW0, lineLayout.lineW1)
    if (solfeggeMove) {
        groupSingSongLine(part0, measCnt, lineW, lineTotalTicks)
    } else if (jianpu) {
        groupJianpuLine(measCnt, lineW, roundRate * 2.5, lineTotalTicks)
    } else {
        val normalSpace = roundRate * 3.5
        // Estimates the natural width of the whole score: all column paddings plus 3.5 line
        // heights for each column.
        var currW = lineTotalTicks.sumOf { item -> item.cols.sumOf { col -> col.left + col.right } }
        currW += totalCols * normalSpace
        var lineRate = lineW
        if (!jianpu) {
            // Reserves room for the clef, key and time signature: four line heights plus one per
            // accidental. Example with lineW 900, lineH 10 and fifths -3: 900 - 70 = 830.
            lineRate = lineW - (abs(data.fifths) + 4) * prop.lineH
        }

        // Adding 0.4 before rounding opens another line once the width exceeds a whole number of
        // lines by 10%. Example: 2.05 lines stay 2, 2.1 lines become 3. There is always one line,
        // even with no tracks shown, since the next layout starts from data.lines[0].
        val totalLineCnt = if (uniformOneLine) 1 else max(1, (currW / lineRate + 0.4).roundToInt())
        // Splits all kept measures into totalLineCnt lines whose column counts are as even as
        // groupLine can make them.
        groupLine(data, 0, totalLineCnt, 0, measCnt, lineTotalTicks)
    }

    // measureInfo and colTicks get one entry per placed measure, in measure order: the x and start
    // tick of each column that has a played note.
    val measureInfo = ArrayList<List<Double>>()
    val colTicks = ArrayList<List<Int>>() // tick of cols in each measure
    val lines = ArrayList<MusLine>()
    // The first existing line is the template for staff properties, key and time at the start of
    // the score.
    val firstLine = data.lines[0]
    val fifthsCache = LinkedHashMap<Int, Int?>()
    var beatS = 4
    var beatU = 4
    // Each staff index starts with its key from the first line. beatS and beatU are overwritten by
    // each staff, so the last staff's time wins, and 4/4 is used when it has none.
    for (i in 0..<firstLine.lineStaves.size) {
        val staff = firstLine.lineStaves[i]
        fifthsCache[i] = staff.fifths
        beatS = staff.time?.beats ?: 4
        beatU = staff.time?.beatu ?: 4
    }

    // One pass per grouped line; fifthsCache, beatS and beatU carry key and time from one line
    // into the next, so lines must be handled in order.
    lineGroup.forEachIndexed { line, item ->
        val firstLinePre = if (item.m1 == 0 || data.lines.size == 1) data.lines[0] else data.lines[1]
        // The template's m1 tells whether it is the first line, which picks the first-line x and
        // width from getLineLayout or the ones for later lines.
        val lineX = if (firstLinePre.m1 == 0) lineLayout.lineX0 else lineLayout.lineX1
        val lineW0 = if (firstLinePre.m1 == 0) lineLayout.lineW0 else lineLayout.lineW1
        // m2 is exclusive, so the line covers measures m1 to m1 + mmCnt - 1.
        val lineInfo = firstLinePre.copy(x = lineX, w = lineW0, m1 = item.m1, m2 = item.m1 + item.mmCnt)
        val firstSpace = if (line == 0) 3 else 0
        val playStaves = ArrayList<MusLineStaff>()
        lines.add(lineInfo)
        var staffHeight = 0 // the max key fifths for all staves
        for ((ii, staffPro) in lineInfo.lineStaves.withIndex()) {
            // Hidden staves are dropped from the line only in one-line mode; otherwise they stay
            // in playStaves.
            if (prop.oneLine && staffPro.isHidden) continue

            // The key carried over from the previous line, or 0 when none is known.
            val fifths = fifthsCache[ii] ?: 0
            // The time signature is attached only to the first line's staves, built from the beats
            // tracked so far.
            val time = if (line == 0) MusTime(beatU, beatS) else null
            // distances gets a new list, so changes on this line's staff don't touch the template
            // staff's list.
            val playStaff = staffPro.copy(fifths = fifths, time = time,
                    distances = ArrayList(staffPro.distances))
            playStaves.add(playStaff)
            // staffHeight becomes the largest accidental count over the kept staves and sizes
            // keyW.
            if (abs(fifths) > staffHeight) staffHeight = abs(fifths)
            val part = data.parts[staffPro.parti]
            // When details exist they are replaced by a single entry under key "1", which
            // calcLineStaffMargin looks up. Its hide flag is true when every measure of this part
            // in the line is hidden, and it stays true when no measure of the range exists.
            if (playStaff.details != null) {
                var measureHide = true
                for (mm in lineInfo.m1..<lineInfo.m2) {
                    if (mm >= part.measures.size) break
                    // check measure hide info
                    val meas = part.measures[mm]
                    if (!meas.hide) {
                        measureHide = false
                        break
                    }
                }
                playStaff.details = mutableMapOf(Pair("1", StaffDetails(measureHide)))
            }
            // remember the last key change of this line for the next line
            for (mm in lineInfo.m2 downTo lineInfo.m1) {
                if (mm >= part.measures.size) break
                val meas = part.measures[mm]
                if (meas.fifths != null) {
                    fifthsCache[ii] = meas.fifths?.fifths
                    break
                }
            }
        }

        val firstPart = data.parts.first()
        // Same backward scan for the time signature, read from the first part only, so the next
        // line starts with the right beats.
        for (mm in lineInfo.m2 downTo lineInfo.m1) {
            if (mm >= firstPart.measures.size) break
            val meas = firstPart.measures[mm]
            if (meas.time != null) {
                beatS = meas.time?.beats ?: 4
                beatU = meas.time?.beatu ?: 4
                break
            }
        }
        // Only the copied, non-skipped staves remain on the line.
        lineInfo.lineStaves = playStaves

        // Adds one per non-empty measure to the line's column count, so the leftover width is
        // shared among lineCols - 1 gaps. Example: measures with 3 and 4 columns give 7 + 2 = 9
        // and 8 gaps.
        var lineCols = item.cols
        for (mm in item.m1 until item.m1 + item.mmCnt) {
            if (lineTotalTicks[mm].cols.isNotEmpty()) {
                lineCols += 1
            }
        }
        val startSpace = 2.2 * prop.lineH
        val endSpace = 0.5 * prop.lineH
        val keyW = if (jianpu) {
            0.0
        } else {
            (staffHeight + 4 + firstSpace + (if (prop.oneLine) 5 else 0)) * roundRate
        }
        // seg is the gap added after each column. It is 0 when uniform spacing uses tickW, a fixed
        // value in sing mode that is replaced per measure below, and otherwise whatever width is
        // left after notes, keys and margins, shared evenly.
        var seg = if (uniformOneLine) {
            0.0
        } else if (solfeggeMove) {
            roundRate * 2.5
        } else {
            var notesW = 0.0
            for (mm in item.m1 until item.m1 + item.mmCnt) {
                notesW += lineTotalTicks[mm].cols.sumOf { col -> col.left + col.right }
                // Key changes inside the line, not on its first measure, take one line height per
                // accidental.
                if (!jianpu && mm > item.m1) {
                    val fifths = firstPart.measures[mm].fifths
                    if (fifths != null) {
                        notesW += prop.lineH * abs(fifths.fifths)
                    }
                }
            }
            // room for the key and time change at the start of the next line
            if (!jianpu && line < lineGroup.size - 1) {
                val meas = firstPart.measures[item.m1 + item.mmCnt]
                val fifths = meas.fifths
                if (fifths != null) {
                    // Example: a change to 2 sharps cancelling 3 flats needs lineH*(2+1+3) = 6
                    // line heights.
                    notesW += prop.lineH * (abs(fifths.fifths) + 1 + abs(fifths.cancel ?: 0))
                }
                if (meas.time != null) {
                    notesW += prop.lineH
                }
            }
            // Caps the last jianpu line at 4 roundRate per column, so a final line with few
            // measures is not stretched across the page; it shrinks lineInfo.w before seg is
            // derived from it.
            if (prop.jianpu && line == lineGroup.size - 1) {
                val maxW = 4 * roundRate * lineCols
                if (lineInfo.w > maxW) {
                    lineInfo.w = maxW
                }
            }
            (lineInfo.w - keyW - notesW - startSpace - endSpace) / (lineCols - 1)
        }

        // width of one tick when all measures share one line
        val tickW: Double? = if (uniformOneLine) {
            // Shortest duration among visible, non-grace notes with non-zero ticks; anything else,
            // or no notes at all, counts as 1920.
            val minTicks = lineTotalTicks.minOfOrNull { total ->
                total.sortedNotes.values.minOfOrNull { notes ->
                    notes.minOfOrNull { n ->
                        if (!n.hide && n.ticks != 0 && n.grace == null) n.ticks else 1920
                    } ?: 1920
                } ?: 1920
            } ?: 1920
            // The final rate depends on minTicks, because a minTicks of 480 or more overwrites the
            // earlier choice. Example with roundRate 10: minTicks 240 gives rate 2.5 and w =
            // 25/240 per tick, so the shortest note spans 25; minTicks 960 gives 80/960.
            var rate = 6.0
            if (measCnt >= 3 && totalCols >= 6.0 || minTicks < 480) {
                rate = 2.5
            }
            if (minTicks >= 960) {
                rate = 8.0
            } else if (minTicks >= 480) {
                rate = 4.0
            }
            val w = roundRate * rate / minTicks
            Logger.get().i("xmlscore",
                "min note duration=$w = ($roundRate*$rate)/$minTicks mmCnt=$measCnt totalCols=$totalCols")
            w
        } else {
            null
        }

        for (mm in item.m1 until item.m1 + item.mmCnt) {
            val total = lineTotalTicks[mm]
            // Sing mode uses each measure's own seg from the first stage.
            if (solfeggeMove) {
                seg = total.seg
            }
            // The full key width goes to measure 0, and to the first measure of each line when not
            // in one-line mode. Other measures get only the width of a key change they carry, and
            // nothing in jianpu.
            val measKeyW: Double? = if (mm != 0 && (mm != item.m1 || prop.oneLine)) {
                if (!jianpu) {
                    firstPart.measures[mm].fifths?.let { prop.lineH * abs(it.fifths) }
                } else {
                    null
                }
            } else {
                keyW
            }
            // Only the line's first measure without a left barline gets startSpace, and only its
            // last measure gets endSpace; others fall back to fractions of seg inside setNoteJpx.
            setNoteJpx(data,
                if (mm == item.m1 && firstPart.measures[mm].lbar == null) startSpace else null,
                if (mm == item.m1 + item.mmCnt - 1) endSpace else null,
                seg, total, tickW, roundRate, measKeyW, prop)

            // collect columns that carry played notes
            val baseXs = ArrayList<Double>()
            val baseTicks = ArrayList<Int>()
            // A measure with no notes records one column at x 0 and tick 0.
            if (total.sortedNotes.isEmpty()) {
                baseXs.add(0.0)
                baseTicks.add(0)
            } else {
                // Columns without notes are skipped, as are columns after tick 0 where every note
                // only continues or ends a tie.
                total.cols.forEach { (tick, _, _) ->
                    val bxs = total.sortedNotes[tick] ?: return@forEach
                    if (tick > 0 && !bxs.hasPlayedNote()) return@forEach
                    baseTicks.add(bxs.first().tick)
                    // Whole-measure rests count as x 0, so a centred rest does not move the
                    // column's recorded x.
                    baseXs.add(bxs.maxOf { mn -> if (mn.type <= 1 && mn.rest != null) 0.0 else mn.x })
                }
            }
            measureInfo.add(baseXs)
            colTicks.add(baseTicks)
        }

        // align lyrics for every staff and line
        alignLyricXY(data, lineInfo, lyricFontSize, prop)
        // Harmonies are aligned after all measures of the line are placed, because both functions
        // read the x values set by setHarmJpx.
        if (jianpu) {
            alignJianpuHarmXY(data, lineInfo.m1, lineInfo.m2, roundRate)
        } else {
            alignWxpHarmXY(data, lineInfo.m1, lineInfo.m2, roundRate)
        }
    }

    // Runs after all lines, because a pair direction may end in a later measure whose column map
    // and width only exist once that measure is placed.
    setPDirStopX(data, lineTotalTicks)

    data.measInfo = measureInfo
    data.colTicks = colTicks
    // The old lines are replaced, so the templates read above are gone after this call.
    data.lines = lines
}

/**
 * Returns the x and width for the first line and for later lines. Normally x is the widest part
 * name plus 2 roundRate, and the right edge is the page width minus one normal line height.
 * Example: page width 1000, normalLineH 10, name width 60, roundRate 10 gives x 80 and width 910.
 * With one line, the later-line x is 0.
 */
private fun getLineLayout(data: MusScoreData,
                          roundRate: Double, soleggeMove: Boolean, prop: ScoreProp): LineLayout {
    val firstLinePre = data.lines[0]
    val nextLinePre = if (data.lines.size > 1) data.lines[1] else firstLinePre

    data.page.x = 0.0
    var rightL = data.page.w - data.page.x - prop.normalLineH

    val m2Wp = 2 * roundRate
    var lineX0 = maxPartNameW(firstLinePre, prop) + m2Wp
    var lineX1 = if (data.lines.size > 1) {
        maxPartNameW(nextLinePre, prop) + m2Wp
    } else 0.0

    // Sing mode ignores part names and margins: both x values are 10 and the right edge is the
    // full page width.
    if (soleggeMove) {
        data.page.x = 0.0
        rightL = data.page.w
        lineX0 = 10.0
        lineX1 = 10.0
    }

    return LineLayout(lineX0, rightL - lineX0, lineX1, rightL - lineX1)
}

private fun maxPartNameW(firstLinePre: MusLine, prop: ScoreProp): Double {
    var maxNameW = 0.0
    for (staff in firstLinePre.lineStaves) {
        if (staff.name.isNullOrEmpty()) continue
        // Names are measured at twice the smaller of lineH and normalLineH, so zooming beyond the
        // normal height does not widen the name area.
        val fontSize = 2 * if (prop.lineH > prop.normalLineH) {
            prop.normalLineH
        } else {
            prop.lineH
        }
        val w = TextMeasure.measureText(staff.name, fontSize)
        if (w > maxNameW) {
            maxNameW = w
        }
    }
    // 0 when no staff has a name.
    return maxNameW
}

/**
 * Recursively splits measures mmS until mmS+mmCnt into `parts` lines, appending to lineGroup left
 * part first, so entries stay in measure order. An even count splits into two halves; an odd count
 * peels off one line and recurses on the remaining parts - 1. Nothing is added when parts is below
 * 1.
 */
private fun groupLine(data: MusScoreData, line: Int, parts: Int, mmS: Int, mmCnt: Int, totalCols: List<TotalTickItem>) {
    var dstMmIndex = 0
    var partCols = 0.0
    var leftCols = 0.0
    for (curIndex in mmS until (mmS + mmCnt)) {
        leftCols += totalCols[curIndex].cols.size
    }
    if (parts < 1) {
        return
    } else if (parts == 1) {
        lineGroup.add(LineGroupItem(line, mmS, mmCnt, leftCols))
    } else {
        // The cut goes near half the columns: once the running count reaches leftCols/2 - 1, the
        // product tmp*(leftCols - tmp) decides whether the crossing measure joins the first half.
        // The product is largest at an even split. Example with four measures of 4 columns: the
        // threshold is 7, and 8*8 = 64 beats 4*12 = 48, so two measures go to each half.
        if (parts % 2 == 0) {
            for (curIndex in mmS until (mmS + mmCnt)) {
                val tmpCols = partCols + totalCols[curIndex].cols.size
                if (tmpCols >= (leftCols / 2 - 1)) {
                    if (tmpCols * (leftCols - tmpCols) > partCols * (leftCols - partCols)) {
                        dstMmIndex += 1
                    }
                    break
                }
                partCols = tmpCols
                dstMmIndex += 1
            }
            val mmE = parts / 2
            groupLine(data, line, mmE, mmS, dstMmIndex, totalCols)
            groupLine(data, line + mmE, mmE, mmS + dstMmIndex, mmCnt - dstMmIndex, totalCols)
        } else {
            // Same idea for one line of about leftCols/parts columns: x*(2*leftCols - x*parts) is
            // largest at x = leftCols/parts, so the cut whose first-line count is nearer that
            // target wins.
            val cols = leftCols / parts.toDouble()
            for (curIndex in mmS until (mmS + mmCnt)) {
                val tmpCols = partCols + totalCols[curIndex].cols.size
                if (tmpCols >= (cols - 1)) {
                    if (tmpCols * (leftCols * 2 - tmpCols * parts.toDouble()) > partCols * (leftCols * 2 - partCols * parts.toDouble())) {
                        dstMmIndex += 1
                    }
                    break
                }
                partCols = tmpCols
                dstMmIndex += 1
            }
            groupLine(data, line, 1, mmS, dstMmIndex, totalCols)
            groupLine(data, line + 1, parts - 1, mmS + dstMmIndex, mmCnt - dstMmIndex, totalCols)
        }
    }
}

/**
 * Fills lines greedily. Each measure needs baseSpace for each column plus one, plus its column
 * paddings; when adding it would pass w, the current line is closed and this measure starts the
 * next. Example: w 100, baseSpace 10 and 3 columns with padding 5 give 45 per measure, so two fit
 * and the third wraps. No line is added when mmCnt is 0.
 */
private fun groupJianpuLine(mmCnt: Int, w: Double, baseSpace: Double, totalCols: List<TotalTickItem>) {
    var lineredColCnt = 0
    var lineW = 0.0
    var lineStartMm = 0
    for (i in 0 until mmCnt) {
        val cols = totalCols[i].cols
        var baseW = baseSpace * (cols.size + 1)
        baseW += cols.fold(0.0) { p, c -> p + (c.left + c.right) }

        if (lineW + baseW > w) {
            lineGroup.add(LineGroupItem(lineGroup.size, lineStartMm, i - lineStartMm, lineredColCnt.toDouble()))
            lineStartMm = i
            lineredColCnt = 0
            lineW = 0.0
        }

        lineW += baseW
        lineredColCnt += cols.size

        if (i == mmCnt - 1) {
            lineGroup.add(LineGroupItem(lineGroup.size, lineStartMm, mmCnt - lineStartMm, lineredColCnt.toDouble()))
        }
    }
}

/**
 * Like groupJianpuLine, with each measure sized as its own seg times columns plus one. An extra
 * seg of slack is kept at the line end, and a measure flagged as a lyric sentence end always
 * starts a new line.
 */
private fun groupSingSongLine(part: MusPart, mmCnt: Int, w: Double, totalCols: List<TotalTickItem>) {
    var lineW = 0.0
    var lineStartMm = 0
    var lineredColCnt = 0.0
    for (i in 0 until mmCnt) {
        val meas = part.measures[i]
        val cols = totalCols[i].cols.size
        val mmWidth = totalCols[i].seg * (cols + 1)

        if (meas.lyricSentenceEnd || lineW + mmWidth + totalCols[i].seg > w) {
            lineGroup.add(LineGroupItem(lineGroup.size, lineStartMm, i - lineStartMm, lineredColCnt))
            lineStartMm = i
            lineW = 0.0
            lineredColCnt = 0.0
        }

        lineW += mmWidth
        lineredColCnt += cols

        if (i == mmCnt - 1) {
            lineGroup.add(LineGroupItem(lineGroup.size, lineStartMm, mmCnt - lineStartMm, lineredColCnt))
        }
    }
}

/**
 * Builds one measure's columns from every shown part into one shared column list, so padding added
 * by one part widens the column for all parts. baseSpace is the line height; gridMode is jianpu.
 * The whole-rest split below also replaces meas.notes in the data.
 */
private fun sortNotes(data: MusScoreData, mm: Int, baseSpace: Double, gridMode: Boolean,
                      solfeggeMode: Boolean, showTrackIndexes: List<Int>?): Pair<List<ItemCol>, MutableMap<Int, MutableList<MeasureNote>>> {
    val cols = ArrayList<ItemCol>()
    val sortedNotes = mutableMapOf<Int, MutableList<MeasureNote>>()
    val part0 = data.parts.first()

    // the time signature in effect for this measure
    var beats = 4
    var beatu = 4
    // The time signature in force is the nearest one at or before this measure in part 0; 4/4 when
    // none exists.
    for (m in mm downTo 0) {
        val meas = part0.measures[m]
        if (meas.time != null) {
            beats = meas.time.beats
            beatu = meas.time.beatu
            break
        }
    }
    data.parts.forEachIndexed { ii, p ->
        if (showTrackIndexes == null || ii in showTrackIndexes) {
            val meas = p.measures[mm]
            // Measures with zero width or marked hidden add no columns or notes.
            if (meas.w == 0.0) return@forEachIndexed
            if (meas.hide) return@forEachIndexed

            if (mm > 0 && meas.time != null) {
                // room for a time signature change
                val space = if (meas.lbar != null) 3 else 2
                addTick(cols, 0, space * baseSpace)
            }

            if (mm == 0 && meas.time?.beats == 0) {
                addTick(cols, 0, 3 * baseSpace)
            }

            if (meas.lbar?.repeat == "forward") {
                addTick(cols, 0, baseSpace)
            }

            // A multi-measure rest gets one column per bar drawn, up to 4, at ticks 0 to count -
            // 1. Example: a 7-bar rest gives columns at ticks 0 to 3.
            if (meas.mrest != null) {
                val barCount = if (meas.mrest.toInt() <= 4) meas.mrest.toInt() else 4
                for (j in 0..<barCount) {
                    addTick(cols, j, 0.0)
                }
            } else {
                if (gridMode && (beatu != 4 || beats != 4) && meas.notes.size == 1) {
                    // split a whole measure rest into one rest per beat
                    val n0 = meas.notes[0]
                    if (n0.type == 1 && n0.rest != null) {
                        val n1 = ArrayList<MeasureNote>()
                        var x = n0.x
                        // Each replacement rest lasts one beat: 480 ticks for a quarter beat, 240
                        // for an eighth, 960 otherwise. Example in 3/4: rests at ticks 0, 480 and
                        // 960, with the original articulations only on the first.
                        val dur = when (beatu) {
                            4 -> 480
                            8 -> 240
                            else -> 960
                        }
                        var tick = 0
                        for (sub in 0..<beats) {
                            val rest = NoteRest(1, 0)
                            val arts = if (sub == 0) n0.arts else null
                            n1.add(n0.copy(x = x, tick = tick, type = beatu, ticks = dur,
                                    rest = rest, arts = arts))
                            x += 1.0
                            tick += dur
                        }
                        meas.notes = n1
                    }
                }

                var ticks = 0
                for ((nn, n) in meas.notes.withIndex()) {
                    // Notes of every part go into the same map under their start tick.
                    if (!sortedNotes.containsKey(n.tick)) {
                        sortedNotes[n.tick] = ArrayList()
                    }
                    sortedNotes[n.tick]?.add(n)

                    // Right padding for lyrics: the measured width, minus 1 for half notes and 2
                    // for whole notes, minus 1 more when the next note on the same staff has no
                    // lyric. Example: width 3.0 on a quarter before a lyric-less note leaves 2, so
                    // the column gets 4 baseSpace on the right.
                    if (n.lyrics != null) {
                        var lyricCnt = getLyricCnt(n.lyrics)
                        if (n.type == 2) {
                            lyricCnt--
                        } else if (n.type == 1) {
                            lyricCnt -= 2
                        }
                        if (nn < meas.notes.size - 1) {
                            val next = meas.notes[nn + 1]
                            if (next.staff == n.staff && next.lyrics == null) {
                                lyricCnt--
                            }
                        }
                        if (lyricCnt > 0) {
                            addTick(cols, n.tick, 0.0, lyricCnt * baseSpace * 2)
                        }
                    }

                    if (!gridMode) {
                        // In staff mode, a leftward accidental offset widens the left padding.
                        // Example: accidental x -15 gives (1 + 1.5) = 2.5 baseSpace.
                        val accX = (n.elems?.minBy { it.acc?.x ?: 0.0 }?.acc?.x ?: 0.0)
                        if (accX < 0.0) {
                            addTick(cols, n.tick, (1 - accX * 0.1) * baseSpace)
                        }
                        // shifted note heads
                        val upDotX = n.elems?.firstOrNull { it.x != null }?.x
                        // A shifted note head adds padding on the side it moves to, at a tenth of
                        // its offset in baseSpace.
                        if (upDotX != null) {
                            if (upDotX > 0.0) {
                                addTick(cols, n.tick, 0.0, upDotX * 0.1 * baseSpace)
                            } else {
                                addTick(cols, n.tick, -upDotX * 0.1 * baseSpace)
                            }
                        }
                    }

                    // Grace notes add 1 unit each, plus 1 for a left V mark and 1 for an
                    // accidental. The total accumulates across consecutive graces and becomes the
                    // left padding of the next main note's column; a grace ending the measure pads
                    // its own column with one unit less.
                    if (n.grace != null) {
                        ticks += 1
                        val artZ = n.arts?.firstOrNull { it.artType == ArtType.V && it.x < 0.0 }
                        if (artZ != null) ticks += 1
                        val artX = n.elems?.firstOrNull()?.acc
                        if (artX != null) ticks += 1
                        if (nn == meas.notes.size - 1) {
                            addTick(cols, n.tick, (ticks - 1) * baseSpace)
                        }
                    } else {
                        if (ticks > 0) {
                            // leave room for a forward repeat at the start of the measure
                            if (n.tick == 0 && meas.lbar?.repeat == "forward") {
                                ticks += 1
                            }
                            val artZ = n.arts?.firstOrNull { it.artType == ArtType.parenLeftTall }
                            if (artZ != null) {
                                artZ.x = -(ticks + 0.5) * baseSpace
                                ticks += 1
                            }
                            if (meas.time != null) ticks += 1
                            addTick(cols, n.tick, ticks * baseSpace)
                            ticks = 0
                        } else {
                            addTick(cols, n.tick, 0.0)
                        }
                    }

                    if (gridMode) {
                        // Jianpu notes longer than a quarter reserve one extra column every 480
                        // ticks: half notes one, dotted halves two, and whole notes two, or three
                        // when the measure has more than 3 beats. Example: a whole note at tick 0
                        // in 4/4 fills ticks 0, 480, 960 and 1440.
                        if (n.type < 4) {
                            val next = n.tick + 480
                            addTick(cols, next, 0.0)
                            if (n.type == 1) {
                                addTick(cols, next + 480, 0.0)
                                if (beats > 3) {
                                    addTick(cols, next + 480 * 2, 0.0)
                                }
                            } else if (n.type == 2 && n.dots != 0) {
                                addTick(cols, next + 480, 0.0)
                            }
                        } else if (!solfeggeMode) {
                            // Short notes outside sing mode get half a baseSpace of right padding
                            // per dot. Falloff, and ruoChan or qiangChan with x above 4, add 2
                            // baseSpace on the right; ruoChan or qiangChan at x 4 or less add 2 on
                            // the left.
                            val dotDelta = baseSpace * 0.5 * n.dots
                            var dldDelta = 0.0
                            var revDelta = 0.0
                            n.arts?.forEach { a ->
                                if (a.artType == ArtType.falloff) {
                                    dldDelta += baseSpace * 2
                                } else if (a.artType == ArtType.ruoChan || a.artType == ArtType.qiangChan) {
                                    if (a.x > 4) {
                                        dldDelta += baseSpace * 2
                                    } else {
                                        revDelta += baseSpace * 2
                                    }
                                }
                            }
                            addTick(cols, n.tick, revDelta, dotDelta + dldDelta)
                        }
                    }
                }

                // A clef change at the start of the next measure adds right padding to the last
                // column, or to a column at tick 4800 when there is none.
                if (!gridMode && mm < p.measures.size - 1) {
                    if (p.measures[mm + 1].beginClef == true) {
                        addTick(cols, cols.lastOrNull()?.tick ?: 4800, 0.0, baseSpace * 2)
                    }
                }
                if (meas.rbar?.repeat == "backward") {
                    addTick(cols, cols.lastOrNull()?.tick ?: 4800, 0.0, baseSpace * 0.5)
                }

                if (!gridMode && cols.size < 3) {
                    // 不规则只有几个音的小节
                    addTick(cols, -10, 0.0)
                    addTick(cols, 10, 0.0)
                }
            }
        }
    }

    return Pair(cols.sortedBy { it.tick }, sortedNotes)
}

/**
 * Keeps one column per tick; repeated requests keep the larger left and the larger right padding.
 * Example: right paddings of 4 and 2 at one tick leave 4.
 */
private fun addTick(cols: ArrayList<ItemCol>, tick: Int, left: Double = 0.0, right: Double = 0.0) {
    val col = cols.find { it.tick == tick }
    if (col == null) {
        cols.add(ItemCol(tick, left, right))
    } else {
        if (col.left < left) {
            col.left = left
        }
        if (col.right < right) {
            col.right = right
        }
    }
}

private fun List<MeasureNote>.hasPlayedNote(): Boolean {
    // True when some note has an element that is not tied or that begins a tie; notes without
    // elems never count.
    return any { note -> note.elems?.any { e -> e.tied == null || e.tied == "begin" } == true }
}

/**
 * Returns the widest lyric among the verses, in rough character units. Each starts at -1;
 * characters above code 256 count 1, and others come from letterScaleFZKai, defaulting to 0.72
 * uppercase and 0.5 otherwise. A begin or middle syllable adds 0.8. Example: "go" gives -1 + 0.5 +
 * 0.5 = 0.0. Null or all-negative input returns 0.
 */
private fun getLyricCnt(lyric: List<NoteLyric>?): Double {
    var cnt = 0.0
    lyric?.forEach { lyr ->
        var sub = -1.0
        lyr.text.forEach { p ->
            sub += if (p > 256.toChar()) {
                1.0
            } else {
                letterScaleFZKai[p] ?: if (p.isUpperCase()) 0.72 else 0.5
            }
        }
        if (lyr.syllabic == "begin" || lyr.syllabic == "middle") {
            sub += 0.8
        }
        if (sub > cnt) {
            cnt = sub
        }
    }
    return cnt
}

// per staff and voice: the largest chord size plus half the octave distance from octave 4
private fun getVoiceLen(meas: MusMeasure): MutableMap<Int, MutableMap<Int, Int>> {
    // Staves are keyed from 0 and voices by v, or 0 when v is null; hidden notes are ignored, and
    // a voice with only elem-less notes stays at 1. Example: a chord at octaves 2, 4 and 6 has
    // notecnt 2 + 0 + 2 = 4, so cnt = 3 + 4/2 = 5.
    val staffVoices = mutableMapOf<Int, MutableMap<Int, Int>>()
    meas.notes.forEach { mn ->
        if (mn.hide) return@forEach
        val staffSub = staffVoices.getOrPut(mn.staff - 1) { mutableMapOf() }
        if (staffSub[mn.v ?: 0] == null) {
            staffSub[mn.v ?: 0] = 1
        }
        if (mn.elems != null) {
            val notecnt = mn.elems.sumOf { e -> (if (e.octave < 4) (4 - e.octave) else 0) + (if (e.octave > 4) e.octave - 4 else 0) }
            val cnt = mn.elems.size + notecnt / 2
            if (cnt > staffSub[mn.v ?: 0]!!) {
                staffSub[mn.v ?: 0] = cnt
            }
        }
    }
    // Copies only staves keyed 0 to count - 1, and within each only voices keyed 0 to count - 1,
    // in key order. Entries under other keys are dropped, so positions in calcVoicePos line up
    // with the staff and voice numbers.
    val order = mutableMapOf<Int, MutableMap<Int, Int>>()
    for (i in 0..<staffVoices.size) {
        val sub = staffVoices[i]
        if (sub != null && order[i] == null) {
            order[i] = mutableMapOf()
            for (j in 0..<sub.size) {
                if ((sub[j] ?: 0) >= (order[i]!![j] ?: 0)) {
                    order[i]!![j] = sub[j] ?: 0
                }
            }
        }
    }
    return order
}

/**
 * Marks that setNoteArtJpx places at a fixed base line instead of stacking them.
 */
val baseLineArts: List<ArtType> = listOf(ArtType.T, ArtType.K, ArtType.h, ArtType.H, ArtType.sanduwanyin, ArtType.chanyin)

/**
 * Marks that setNoteArtJpx lifts two steps above the base line when the measure also has a
 * base-line mark.
 */
val luoboArts: List<ArtType> = listOf(ArtType.luoboStar2, ArtType.luoboStar1,
    ArtType.luoboStar12, ArtType.luoboStarFlat,
    ArtType.luoboStarSharp, ArtType.luoboStarSharpFlat)

private val letterScaleTimeNewRoman = mapOf(
    Pair('.', 0.1),
    Pair('\'', 0.1),
    Pair('i', 0.3),
    Pair('j', 0.3),
    Pair('l', 0.3),
    Pair('t', 0.3),
    Pair('f', 0.35),
    Pair('r', 0.35),
    Pair('s', 0.4),
    Pair('a', 0.45),
    Pair('c', 0.45),
    Pair('e', 0.45),
    Pair('z', 0.45),
    Pair('w', 0.75),
    Pair('m', 0.8),
    Pair('I', 0.32),
    Pair('J', 0.4),
    Pair('F', 0.55),
    Pair('P', 0.55),
    Pair('S', 0.55),
    Pair('E', 0.61),
    Pair('L', 0.61),
    Pair('T', 0.61),
    Pair('Z', 0.61),
    Pair('B', 0.67),
    Pair('C', 0.67),
    Pair('R', 0.67),

    Pair('M', 0.9),
    Pair('W', 0.93),
)

/**
 * Per-character widths that getLyricCnt adds up; characters not listed fall back to its defaults.
 */
private val letterScaleFZKai = mapOf(
    Pair('.', 0.1),
    Pair('\'', 0.1),
    Pair('i', 0.25),
    Pair('j', 0.25),
    Pair('l', 0.25),
    Pair('f', 0.3),
    Pair('s', 0.3),
    Pair('t', 0.3),
    Pair('r', 0.35),
    Pair('a', 0.4),
    Pair('z', 0.4),
    Pair('c', 0.45),
    Pair('e', 0.45),
    Pair('w', 0.75),
    Pair('m', 0.8),
    Pair('I', 0.32),
    Pair('J', 0.3),
    Pair('S', 0.5),
    Pair('F', 0.55),
    Pair('P', 0.55),
    Pair('E', 0.6),
    Pair('L', 0.6),
    Pair('B', 0.65),
    Pair('X', 0.75),
    Pair('H', 0.8),
    Pair('N', 0.8),
    Pair('O', 0.82),
    Pair('Q', 0.82),
    Pair('R', 0.8),
    Pair('U', 0.8),
    Pair('M', 0.9),
    Pair('W', 1.0),
)

/**
 * elemHi is the vertical size per counted chord element and voiceSeg the gap between stacked
 * voices, both in the half-line steps calcMargin and calcVoicePos use.
 */
private val elemHi = 3
private val voiceSeg = 9

/**
 * Written by the grouping functions and read by the per-line loop in calJianpuPos; each layout run
 * starts by replacing it.
 */
private var lineGroup = ArrayList<LineGroupItem>()

/**
 * Sets a shared harmony height for each part. The largest mark stack on staff 1 in measures with
 * harmonies counts articulations, at least 1 for a tuplet start, and 2 per extra chord element.
 * Example: maxMarks 3 gives y = -2.5 - 3 = -5.5, and no marks gives -1.0.
 */
private fun alignJianpuHarmXY(data: MusScoreData, m1: Int, m2: Int, lineH: Double) {
    for (part in data.parts) {
        // the largest stack of marks above the first staff
        var maxMarks = 0
        for (mm in m1 until m2) {
            if (mm >= part.measures.size) break
            val meas = part.measures[mm]
            if (!meas.harmonys.isNullOrEmpty()) {
                for (note in meas.notes) {
                    if (note.staff > 1) continue
                    var cnt = if (note.arts != null) note.arts!!.size else 0
                    if (cnt < 2 && note.elems != null && note.elems[0].pairs != null) {
                        if (note.elems[0].pairs!!.isNotEmpty() && note.elems[0].pairs!![0].pairType == PairType.tuplet) {
                            cnt = 1
                        }
                    }
                    if (note.elems != null && note.elems.size > 1) {
                        cnt += (note.elems.size - 1) * 2
                    }
                    if (maxMarks < cnt) maxMarks = cnt
                }
            }
        }
        for (mm in m1 until m2) {
            val meas = part.measures[mm]
            if (!meas.harmonys.isNullOrEmpty()) {
                meas.harmonys.forEachIndexed { i, harmony ->
                    harmony.y = -2.5 - (maxMarks - 1) * 1.5
                    if (i > 0) {
                        val pre = meas.harmonys[i - 1]
                        // move overlapping neighbours apart
                        if (pre.y >= harmony.y - 1 && pre.y <= harmony.y + 1 && pre.x > harmony.x - 4 * lineH) {
                            harmony.y -= 1.2
                            pre.y += 0.8
                        }
                    }
                }
            }
        }
    }
}

/**
 * Keeps each harmony's own y and applies only the same neighbour separation as the jianpu version.
 */
private fun alignWxpHarmXY(data: MusScoreData, m1: Int, m2: Int, lineH: Double) {
    for (part in data.parts) {
        for (mm in m1 until m2) {
            val meas = part.measures[mm]
            if (!meas.harmonys.isNullOrEmpty() && meas.harmonys.size >= 2) {
                for (i in 1 until meas.harmonys.size) {
                    val harmony = meas.harmonys[i]
                    val pre = meas.harmonys[i - 1]
                    // move overlapping neighbours apart
                    if (pre.y >= harmony.y - 1 && pre.y <= harmony.y + 1 && pre.x > harmony.x - 4 * lineH) {
                        harmony.y -= 1.2
                        pre.y += 0.8
                    }
                }
            }
        }
    }
}

private fun alignLyricXY(data: MusScoreData, line: MusLine, fontSize: Double, prop: ScoreProp) {
    val m1 = line.m1
    val m2 = line.m2
    for (part in data.parts) {
        // lowest line reached by notes of each staff
        val lowLines = mutableListOf(-6, -6, -6, -6, -6, -6, -6, -6)
        for (mm in m1 until m2) {
            if (mm >= part.measures.size) break
            val meas = part.measures[mm]
            val staves = if (meas.staves < 1) 1 else meas.staves
            for (staff in 1..staves) {
                val low = lowLine(meas, prop.jianpu, staff)
                if (low < lowLines[staff - 1]) {
                    lowLines[staff - 1] = low
                }
            }
        }
        for (mm in m1 until m2) {
            if (mm >= part.measures.size) break
            val meas = part.measures[mm]
            // bottoms is in the units of pdir and dir y, ten per lyric y unit; it starts below the
            // staff's lowest reach and grows with each lyric placed.
            val bottoms = lowLines.map { (3 - it) * 5.0 }.toMutableList()
            for (note in meas.notes) {
                val lyrics = note.lyrics ?: continue
                for (lyric in lyrics) {
                    lyric.align = "left"
                    lyric.param.x = note.x
                    // An opening quote is moved left by a full font size, and multi-character text
                    // whose first char sorts before 'd' by a third of it, as are all jianpu lyrics
                    // with large fonts.
                    if (lyric.text.startsWith("\u201c")) {
                        lyric.param.x -= fontSize
                    }
                    if (prop.jianpu && fontSize > 25.0) {
                        lyric.param.x -= fontSize / 3
                    }
                    if (lyric.text.length > 1 && lyric.text[0] < 'd') {
                        lyric.param.x -= fontSize / 3
                    }
                    lyric.param.fontSize = fontSize
                    lyric.param.y = ((3 - lowLines[note.staff - 1]) / 2).toDouble() + lyric.num * (fontSize / 10 + 1)
                    if (prop.jianpu && prop.isShowSingRhythm) {
                        lyric.param.y += 2
                    }
                    // On multi-staff measures, staff 1 lyrics go at least to y 8.
                    if (meas.staves > 1 && note.staff == 1 && lyric.param.y < 8.0) {
                        lyric.param.y = 8.0
                    }
                    if (lyric.param.y * 10 + 10 > bottoms[note.staff - 1]) {
                        bottoms[note.staff - 1] = lyric.param.y * 10 + 10
                    }
                }
            }
            // In jianpu, wedges move to the lowest lyric bottom of their staff, and directions
            // between 40 and that bottom move 5 below it. This overrides the wedge y 70 set
            // earlier by setPDirJpx.
            if (prop.jianpu) {
                meas.pdirs?.forEach { dir ->
                    if (dir.pairType == PairType.wedge) {
                        dir.y1 = bottoms[dir.staff - 1]
                        dir.y2 = bottoms[dir.staff - 1]
                    }
                }
                meas.dirs?.forEach { dir ->
                    if (dir.param.y > 40.0 && dir.param.y < bottoms[dir.staff - 1]) {
                        dir.param.y = bottoms[dir.staff - 1] + 5
                    }
                }
            }
        }
    }
}

/**
 * Returns the lowest reach in the measure. Notes of other staves count as 0, so the result is
 * never above 0, and an empty measure gives 0. Example in staff mode: lowest line -2 with a down
 * stem of y 35 gives -2 - 7 = -9.
 */
private fun lowLine(meas: MusMeasure, jianpu: Boolean, staff: Int?): Int {
    return meas.notes.minOfOrNull { note ->
        if (staff != null && note.staff != staff) {
            0
        } else if (jianpu) {
            // In jianpu, notes with a voice start at -11. More than one below dot lowers the reach
            // by 3, and more than two by 4 more.
            var low = if (note.v != null) -11 else 0
            val belowDots = note.elems?.firstOrNull()?.belowDots() ?: 0
            if (belowDots > 1) {
                low -= 3
                if (belowDots > 2) {
                    low -= 4
                }
            }
            low
        } else {
            var low = note.elems?.minOfOrNull { it.line } ?: 0
            if (note.stem != null && note.stem.stemType == StemType.down) {
                if (note.stem.y != null) {
                    low -= (note.stem.y!! / 5).toInt()
                } else {
                    low -= 6
                }
            }
            if (!note.arts.isNullOrEmpty()) {
                if (!note.arts!!.first().up) {
                    low -= 3
                }
            }
            low
        }
    } ?: 0
}

/**
 * Places one measure's columns from left to right. x starts at startSpace, or 0.7 seg, plus the
 * key width. Uniform mode sets x to tick times tickW instead. Each column with notes records its
 * original and new x in notexs, which later remaps directions, harmonies, clefs and pair ends.
 */
private fun setNoteJpx(data: MusScoreData, startSpace: Double?, endSpace: Double?, seg: Double,
                       item: TotalTickItem, tickW: Double?, lineH: Double, keyW: Double?, prop: ScoreProp) {
    var x = (startSpace ?: (0.7 * seg)) + (keyW ?: 0.0)
    val notexs = ArrayList<NoteX>()
    for ((tick, left, right) in item.cols) {
        val notes = item.sortedNotes[tick]
        if (tickW != null) {
            // Example: tick 960, tickW 0.1, lineH 10 and no key width give x = 96 + 5 = 101.
            x = tick * tickW + lineH / 2 + (keyW ?: 0.0)
        } else {
            x += left
        }
        if (notes != null) {
            notexs.add(NoteX(notes[0].tick, notes[0].origX, x))
            val graceStart = x - 1.5 * lineH
            // grace notes are laid out leftwards from the main note, unless they follow it
            var graceX = if (notes.lastOrNull()?.grace?.after == true) x else graceStart
            for (note in notes.reversed()) {
                if (note.grace != null) {
                    note.x = graceX
                    graceX -= 1.2 * lineH
                    if (note.elems?.firstOrNull()?.acc != null) {
                        graceX -= 0.4 * lineH
                    }
                    continue
                }
                graceX = if (note.elems?.firstOrNull()?.acc != null) graceStart - 0.5 * lineH else graceStart
                note.x = x
            }
        }
        if (tickW == null) {
            // Without tickW each column advances x by seg plus its right padding.
            x += seg + right
        }
    }
    // Ends with endSpace or 0.3 seg. A part whose measure has width 0 keeps 0 and sets measW to 0,
    // though a later part can set it again.
    var measW = x + (endSpace ?: (0.3 * seg))
    for (part in data.parts) {
        val meas = part.measures[item.mm]
        if (meas.w == 0.0) {
            measW = 0.0
            continue
        }
        if (!prop.jianpu) {
            meas.keyw = keyW
        }
        if (tickW != null) {
            // Uniform width comes from the measure's ticks, 1920 if unknown. Example: tickW 0.1
            // and key width 30 give 222.
            meas.w = (meas.ticks ?: 1920) * tickW + (keyW ?: 0.0)
            measW = meas.w
        } else {
            meas.w = measW
        }
        // origW is the unscaled width that getJpX maps onto the new width. notexs and origW are
        // also kept on the item for setPDirStopX; origW is overwritten per part, so the last
        // part's value stays.
        val origW = meas.origW
        item.notexs = notexs
        item.wxpMeasWidth = origW
        // A staff-mode whole-measure rest is centred in the measure.
        if (!prop.jianpu && meas.notes.size == 1) {
            val note = meas.notes.first()
            if (note.type == 1 && note.rest != null) {
                note.x = (meas.w + (keyW ?: 0.0)) / 2
            }
        }
        setDirJpx(meas, origW, notexs, prop)
        if (prop.jianpu) {
            setPDirJpx(meas, origW, notexs)
        }
        setHarmJpx(meas, origW, notexs)
        if (prop.jianpu) {
            setNoteArtJpx(meas, lineH)
        }
        // Jianpu ending brackets sit at y -3.5, and 2.5 higher when harmonies are shown.
        if (meas.ends != null && prop.jianpu) {
            meas.ends!!.y = -3.5
            if (prop.isShowHarmony && prop.hasHarmony) {
                meas.ends!!.y -= 2.5
            }
        }
        if (!prop.jianpu && meas.musClefs != null) {
            meas.musClefs.forEach { clef ->
                if (clef.origX > 0.1) {
                    clef.x = getJpX(clef.origX, notexs, origW, meas.w)
                }
            }
        }
    }
    // all parts share the measure width
    if (data.parts.size > 1 && measW > 0.0) {
        data.parts.forEach { part ->
            part.measures[item.mm].w = measW
        }
    }
}

/**
 * Maps x linearly from the span x1..x0 onto x3..x2. Example: x 40 on 0..100 mapped to 0..50 gives
 * 20. A zero-length span returns x unchanged.
 */
private fun newX(x: Double, x0: Double, x1: Double, x2: Double, x3: Double): Double {
    if (x0 == x1) return x
    // linear interpolation from (x1, x3) to (x0, x2)
    return (x2 - x3) * (x - x1) / (x0 - x1) + x3
}

/**
 * Interpolates between the original and new x of the two columns around x. Before the first column
 * the origin (0, 0) is used; past the last column, the span runs to the measure end, origBaseW to
 * currW. Example: columns 50→80 and 150→200 map 100 to 140. Empty notexs returns x.
 */
private fun getJpX(x: Double, notexs: List<NoteX>, origBaseW: Double, currW: Double): Double {
    var aimX = x

    var preX = 0.0
    var preJpx = 0.0
    for (i in 0..<notexs.size) {
        val ox = notexs[i].x
        val jpx = notexs[i].jpx
        if (x <= ox) {
            aimX = newX(x, ox, preX, jpx, preJpx)
            break
        } else if (i == notexs.size - 1) {
            aimX = newX(x, origBaseW, ox, currW, jpx)
            break
        } else {
            preX = ox
            preJpx = jpx
        }
    }
    return aimX
}

private fun setDirJpx(meas: MusMeasure, origBaseW: Double, notexs: List<NoteX>, prop: ScoreProp) {
    if (meas.dirs == null) return

    meas.dirs.forEach { dir ->
        val nx = getJpX(dir.param.origX, notexs, origBaseW, meas.w)
        dir.param.x = nx
        // In jianpu, a metronome mark in a measure with a key change moves 8 line heights right
        // and to 6 line heights above.
        if (prop.jianpu && meas.fifths != null && dir.isMetronome) {
            dir.param.x += 8 * prop.lineH
            dir.param.y = -6 * prop.lineH
        }

        if (dir.type == "pedal") {
            if (dir.line != null && dir.origStopx != null) {
                dir.stopx = getJpX(dir.origStopx, notexs, origBaseW, meas.w)
            }
        }
        if (prop.jianpu) {
            if (dir.type == "dyn") {
                // Jianpu dynamics snap to two fixed heights: -10 if they were above, else 60.
                dir.param.y = if (dir.param.y < 0) -10.0 else 60.0
            }
            if (dir.text == ")" || dir.text == "(") {
                dir.param.y = 25.0
            }
        }
    }
}

private fun setPDirJpx(meas: MusMeasure, origBaseW: Double, notexs: List<NoteX>) {
    if (meas.pdirs == null) return

    meas.pdirs.forEach { dir ->
        dir.x1 = getJpX(dir.origX1, notexs, origBaseW, meas.w)
        if (dir.pairType == PairType.wedge) {
            // Fixed wedge height that alignLyricXY may lower to clear lyrics in jianpu.
            dir.y1 = 70.0
            dir.y2 = 70.0
        }
    }
}

private fun setHarmJpx(meas: MusMeasure, origBaseW: Double, notexs: List<NoteX>) {
    if (meas.harmonys == null) return

    meas.harmonys.forEach { harmony ->
        harmony.x = getJpX(harmony.origX, notexs, origBaseW, meas.w)
    }
}

/**
 * Stop x is measured from the start measure: the remapped x inside end measure m2 plus the widths
 * of measures mm to m2 - 1. Example: from measure 3 to measure 5 at x 40 gives 40 + w3 + w4. A
 * direction without an end measure, end x or placed end measure is skipped.
 */
private fun setPDirStopX(data: MusScoreData, totalTicks: List<TotalTickItem>) {
    for (mm in totalTicks.indices) {
        data.parts.forEach { p ->
            p.measures[mm].pdirs?.forEach { dir ->
                val m2 = dir.m2 ?: return@forEach
                val m2x2 = dir.m2x2 ?: return@forEach
                val total = totalTicks[m2]
                val notexs = total.notexs ?: return@forEach
                var stopX = getJpX(m2x2, notexs, total.wxpMeasWidth, p.measures[m2].w)
                // add the widths of the measures in between
                for (m in mm until m2) {
                    stopX += p.measures[m].w
                }
                dir.stopx = stopX
            }
        }
    }
}

/**
 * Stacks jianpu articulation heights upward, meaning more negative, in steps of 2 baseSpace. The
 * stack starts at -baseSpace, one step higher for slurred notes. Base-line marks jump to
 * baseLineY, which is -46.5 for baseSpace 10.
 */
private fun setNoteArtJpx(meas: MusMeasure, baseSpace: Double) {
    val artPadding = -baseSpace
    val baseLineY = 3 * artPadding * 1.55
    val hasBaseLineArt = meas.notes.firstOrNull { n ->
        n.arts?.firstOrNull { baseLineArts.contains(it.artType) } != null
    } != null
    meas.notes.forEachIndexed { i, n ->
        if (n.arts != null) {
            var artY = if (n.slur != null) artPadding - baseSpace else artPadding
            n.arts!!.forEach { a ->
                if (baseLineArts.contains(a.artType)) {
                    artY = baseLineY
                } else if (luoboArts.contains(a.artType)) {
                    // With a base-line mark in the measure, these marks and all that follow on the
                    // note stack from two steps above the base line.
                    if (hasBaseLineArt) {
                        artY = baseLineY - 2 * baseSpace
                        a.jpArtY = artY
                    } else {
                        a.jpArtY = null
                    }
                }
                // V and breath marks are placed horizontally, not stacked; ruoChan, qiangChan,
                // falloff and slides get no height here and leave the stack unchanged.
                if (a.artType != ArtType.V && a.artType != ArtType.breath_mark) {
                    if (a.artType != ArtType.ruoChan && a.artType != ArtType.qiangChan
                        && a.artType != ArtType.falloff
                        && a.artType != ArtType.slideup && a.artType != ArtType.slidedown) {
                        a.jpArtY = artY
                        artY -= 2 * baseSpace
                    }
                } else if (!(a.x > 10.0)) {
                    a.x = artPadding
                    for (j in i - 1 downTo 0) {
                        val pre = meas.notes[j]
                        if (pre.grace != null || pre.rest != null) continue
                        if (pre.type < 4) {
                            a.x = artPadding
                        } else {
                            a.x = (pre.x - meas.notes[j + 1].x) / 2 + meas.notes[j + 1].x - n.x + 0.5 * baseSpace
                        }
                        break
                    }
                } else {
                    // Larger x puts the mark 1.5 baseSpace before the measure end, or halfway to
                    // the next note on the same staff plus one baseSpace.
                    a.x = meas.w - n.x - 1.5 * baseSpace
                    if (i < meas.notes.size - 1) {
                        val nextNote = meas.notes[i + 1]
                        if (nextNote.staff == n.staff) {
                            a.x = (nextNote.x - n.x) / 2 + baseSpace
                        }
                    }
                }
            }
        }
    }
}

/**
 * For each pair with an end measure and end note, x2 is the end note's distance from the start
 * note: the widths of the measures before the end plus the end note's x. Example: start note x 30
 * in a 200-wide measure, end note x 50 in the next gives x2 = 220. A missing end note uses the
 * full width.
 */
private fun calNotePairsPos(meas: MusMeasure, p: MusPart, mIS: Int, vertOff: Double) {
    meas.notes.forEach { note ->
        note.elems?.forEach { e ->
            e.pairs?.forEach { pair ->
                if (pair.m2 != null && pair.n2 != null) {
                    var mw = 0.0
                    var maxElem = 0
                    for (mi in mIS..pair.m2) {
                        val nmeas = p.measures[mi]
                        mw += if (mi != pair.m2 || pair.n2 >= nmeas.notes.size) {
                            nmeas.w
                        } else {
                            nmeas.notes[pair.n2].x
                        }
                        nmeas.notes.filter { po ->
                            po.staff == note.staff
                        }.forEach { po ->
                            var maxElem2 = if (po.arts != null) po.arts!!.size else 0
                            if (maxElem2 < 2 && po.elems != null && !po.elems[0].pairs.isNullOrEmpty()
                                && po.elems[0].pairs!![0].pairType == PairType.tuplet) {
                                maxElem2 = 2
                            }
                            if (maxElem < maxElem2) maxElem = maxElem2
                        }
                    }
                    pair.top = maxElem * vertOff * 0.9
                    pair.x2 = mw - note.x
                    pair.contx = null
                    pair.conty = null
                    pair.contbx = null
                    pair.contby = null
                }
            }
        }
    }
}

/**
 * Reads the line ranges and measure widths that calJianpuPos writes, then handles every pair
 * starting in each measure of each line.
 */
public fun calPairsPos(data: MusScoreData, vertOff: Double) {
    data.lines.forEach { line ->
        for (mIS in line.m1..<line.m2) {
            data.parts.forEach { p ->
                val meas = p.measures[mIS]
                calNotePairsPos(meas, p, mIS, vertOff)
            }
        }
    }
}

public fun calcLineStaffMargin(data: MusScoreData, prop: ScoreProp) {
    data.lines.forEach { line ->
        for (i in 0..<line.lineStaves.size) {
            // Staff ranges must be computed before the line margins below read them.
            calcLineStaffRangeJp(data, line, i, prop)
        }
        // The top margin comes from the first visible staff, at its first sub-staff whose
        // "1"-style detail entry is missing or not hidden. The bottom margin comes from the last
        // visible staff's last such sub-staff. setMeasureNum runs only when both visible staves
        // exist.
        line.lineStaves.firstOrNull { !it.isHidden }?.let { first ->
            val margin = first.margins?.withIndex()?.firstOrNull { (i, _) ->
                val cDetail = first.details?.get((i + 1).toString())
                cDetail == null || !cDetail.hide
            }
            if (margin != null) {
                line.topMargin = margin.value.top
            }

            line.lineStaves.lastOrNull { !it.isHidden }?.let { last ->
                val bottom = last.margins?.withIndex()?.reversed()?.firstOrNull { (i, _) ->
                    val cDetail = last.details?.get((i + 1).toString())
                    cDetail == null || !cDetail.hide
                }
                if (bottom != null) {
                    line.bottomMargin = bottom.value.bottom
                }
                line.setMeasureNum(data.parts)
            }
        }
    }
}

private fun calcLineStaffRangeJp(data: MusScoreData, line: MusLine, n: Int, prop: ScoreProp) {
    val staff = line.lineStaves[n]
    // relative to the staff center
    val staffRange = ArrayList<MusMeasure.Margin>()
    // Starts at ±7 half-line steps from the staff centre and only widens.
    for (i in 0..<staff.staves) {
        staffRange.add(MusMeasure.Margin(7.0, -7.0))
    }

    val part = data.parts[staff.parti]

    for (i in line.m1..<line.m2) {
        if (i >= part.measures.size) break

        val meas = part.measures[i]
        val staffCnt = getVoiceLen(meas)
        val voicePoints = calcVoicePos(staffCnt)

        // margins of this measure, one per staff
        val margin = ArrayList<MusMeasure.Margin>()
        for (s in 0..<staff.staves) {
            margin.add(MusMeasure.Margin(7.0, -7.0))
        }

        // meas.margins holds this same list, so the in-place conversion below also reaches the
        // stored margins.
        meas.margins = margin
        if (prop.jianpu) {
            // In jianpu, voice stacking sets the base range before marks and notes widen it.
            calcMargin(margin, voicePoints, staffCnt)
        }

        calcMarginMeas(margin, meas, i, n, prop)

        // revise line bottom and line top
        for (s in 0..<staff.staves) {
            staffRange[s].top = max(staffRange[s].top, margin[s].top)
            staffRange[s].bottom = min(staffRange[s].bottom, margin[s].bottom)
        }

        // convert line steps to distances beyond the staff edges
        margin.forEach { o ->
            o.top = prop.lineH * 0.5 * (o.top - 4)
            o.bottom = prop.lineH * 0.5 * (-4 - o.bottom)
        }
    }

    staffRange.forEach { o ->
        o.top = prop.lineH * 0.5 * (o.top - 4)
        o.bottom = prop.lineH * 0.5 * (-4 - o.bottom)
    }

    // SingScore gets one extra line height above the first staff.
    if (prop.jianpu && prop.jianpuSingMode == IScoreView.JianpuSingMode.SingScore) {
        staffRange[0].top += prop.lineH
    }
    staff.margins = staffRange
}

private fun calcMargin(staffRange: List<MusMeasure.Margin>, voicesPoints: List<List<Int>>, staffCnt: MutableMap<Int, MutableMap<Int, Int>>) {
    for (staffI in voicesPoints.indices) {
        val voicePoints = voicesPoints[staffI]
        val voiceCnt = staffCnt[staffI]
        // A staff missing from the voice map is treated as one voice of size 1.
        if (voiceCnt == null) staffCnt[staffI] = mutableMapOf(0 to 1)
        val maxP = max(staffCnt[staffI]!![0] ?: 0, 2)
        // Example for a single voice: start -2 and size 2 give top -2 + 6 + 5 = 9 and bottom -4,
        // so the range becomes 9 to -7 after the ±7 defaults.
        staffRange[staffI].top = max(staffRange[staffI].top, (voicePoints[0] + maxP * elemHi + 5).toDouble())
        staffRange[staffI].bottom = min(staffRange[staffI].bottom, (voicePoints.last() - 2).toDouble())
    }
}

private fun calcMarginMeas(staffRange: List<MusMeasure.Margin>, meas: MusMeasure, mm: Int, space: Int, prop: ScoreProp) {
    // Hidden measures leave the defaults.
    if (meas.hide) return

    if (meas.dirs != null) {
        for (dir in meas.dirs) {
            // First-measure metronome marks are skipped in jianpu or when metronome display is
            // off.
            if ((prop.jianpu || !prop.scoreSettings.isShowMetronome) &&
                mm == 0 && (dir.type == "metronome")) {
                continue
            }

            val dirEdge = staffRange[dir.staff - 1]
            // 0 is center line
            var yEdge = floor(-dir.param.y / 5) + 4
            if (yEdge < -20) {
                Logger.get().e("xmlscore", "too big y for dir ${dir.param.y}, ${dir.type}, ${dir.text}, mm: $mm")
                continue
            }
            // With two staves, staff 1 directions below it and staff 2 directions above it are
            // pulled 4 steps toward their staff.
            if (meas.staves > 1) {
                if (dir.staff == 1 && yEdge < 0) {
                    yEdge += 4
                } else if (dir.staff == 2 && yEdge > 0) {
                    yEdge -= 4
                }
            }
            if (yEdge < 0) {
                if (dir.text != null) {
                    // Text below the staff extends 6 steps further down for each extra line break.
                    val extraSpace = dir.text!!.count { it == '\n' }
                    yEdge -= (extraSpace * 6).toDouble()
                }
            }
            if (yEdge > 4) {
                dirEdge.top = max(dirEdge.top, yEdge + if (dir.enclosure == null) 3 else 4)
            } else if (yEdge < -4) {
                dirEdge.bottom = min(dirEdge.bottom, yEdge - 2)
            }
        }
    }

    if (!prop.jianpu && meas.pdirs != null) {
        for (dir in meas.pdirs) {
            val dirEdge = staffRange[dir.staff - 1]
            // Pair directions are measured like directions, starting 2 steps higher.
            var yEdge = floor(-dir.y1 / 5) + 4 + 2
            if (yEdge < -20) continue
            if (meas.staves > 1) {
                if (dir.staff == 1 && yEdge < 0) {
                    yEdge += 2
                } else if (dir.staff == 2 && yEdge > 0) {
                    yEdge -= 2
                }
            }
            if (yEdge > 4) {
                dirEdge.top = max(dirEdge.top, yEdge)
            } else if (yEdge < -4) {
                dirEdge.bottom = min(dirEdge.bottom, yEdge - 4)
            }
        }
    }

    if (prop.jianpu && prop.isShowSingRhythm) {
        staffRange[0].bottom = min(staffRange[0].bottom, -10.0)
    }
    // space is the staff index within the line, so key changes and endings only widen the first
    // staff of the line. Example: ending y -3.5 gives 7 + 5 = 12 steps on top.
    if (space == 0) {
        if (meas.fifths != null) {
            staffRange[0].top = max(staffRange[0].top, 10.0)
        }
        if (meas.ends != null && space == 0) {
            val yEdge = floor(-meas.ends!!.y * 2) + 4 + 1
            if (yEdge > 4) {
                staffRange[0].top = max(staffRange[0].top, yEdge)
            }
        }
    }

    if (meas.harmonys != null) {
        // Example: harmony y -5.5 needs 8 + 11 = 19 steps on top; an empty list gives 4.
        staffRange[0].top = max(staffRange[0].top, 8 - (meas.harmonys.firstOrNull()?.y ?: 2.0).times(2))
    }

    for (n in meas.notes) {
        if (n.elems == null || n.staff > staffRange.size) continue
        // lyrics
        n.lyrics?.forEach { lyr ->
            val yEdge = floor(-lyr.param.y * 2) + 4 + 1

            staffRange[n.staff - 1].top = max(staffRange[n.staff - 1].top, yEdge + 2)
            staffRange[n.staff - 1].bottom = min(staffRange[n.staff - 1].bottom, yEdge - 2)
        }

        if (n.arts != null && prop.jianpu) {
            val jpArts = n.arts!!.filter { it.artType != ArtType.V }
            // Jianpu marks need 5 steps each beyond the first, or more when the lowest stacked
            // height is further out. Example with lineH 10: -46.5 gives 1 + 9.3 = 10.3, so the top
            // reaches at least 12.3.
            var necessaryDelta = (jpArts.size - 1) * 5.0

            val jpBottomArt = jpArts.minByOrNull { a ->
                a.jpArtY ?: 0.0
            }
            val preJpDelta = (jpBottomArt?.jpArtY ?: 0.0)
            if (preJpDelta < 0) {
                val delta = 1 - preJpDelta / (prop.lineH / 2)
                if (delta > necessaryDelta) {
                    necessaryDelta = delta
                }
            }
            staffRange[n.staff - 1].top = max(staffRange[n.staff - 1].top, necessaryDelta + 2)
        }
        if (!prop.jianpu) {
            val base = n.elems.first().line.toDouble()
            var top0: Double
            // Up stems reach their tip above the first element; the default stem y -35 is 7 steps,
            // plus 1. Shift beams use a fixed 10 in place of the stem length.
            if (n.stem?.stemType == StemType.up) {
                val stemY = if (meas.hasShiftBeam) -10.0 else n.stem.y ?: (-35.0)
                top0 = base - stemY / 5.0 + 1
            } else {
                top0 = n.elems.last().line.toDouble()
            }
            // extend staff to cover articulation marks
            if (meas.staves == 1 || meas.staves > 1 && n.staff == 1) {
                val bottomArt = n.arts?.minBy { it.y }
                if (bottomArt != null && bottomArt.y < 0) {
                    top0 = base - bottomArt.y / 5.0 + 1
                }
            }

            var bottom0 = base
            if (n.type > 1 && n.stem?.stemType == StemType.down) {
                val stemY = if (meas.hasShiftBeam) 10.0 else n.stem.y ?: (35.0)
                bottom0 = base - stemY / 5.0 - 1
            }
            if (meas.staves == 1 || meas.staves > 1 && n.staff == 2) {
                val topArt = n.arts?.maxBy { it.y }
                if (topArt != null && topArt.y > 0) {
                    bottom0 = base - topArt.y / 5.0
                }
            }
            if (meas.hasShiftBeam) {
                Logger.get().i("xmlscore", "measure $mm ${n.id} note.staff=${n.staff} $bottom0 $top0 $staffRange")
            }
            staffRange[n.staff - 1].top = max(staffRange[n.staff - 1].top, top0 + 2)
            staffRange[n.staff - 1].bottom = min(staffRange[n.staff - 1].bottom, bottom0 - 2)

            // Slurs and ties add one step on their curve side; all pair ends widen the range by 2
            // steps. Measures with shift beams skip this.
            if (!meas.hasShiftBeam) {
                n.elems.forEach { e ->
                    e.pairs?.forEach { p ->
                        val y1 = base - p.y1 / 5.0
                        val y2 = base - p.y2 / 5.0
                        var topY = max(y1, y2)
                        var bottomY = min(y1, y2)
                        if (p.pairType == PairType.slur || p.pairType == PairType.tied) {
                            if (p.up) {
                                topY += 1
                            } else {
                                bottomY -= 1
                            }
                        }
                        staffRange[n.staff - 1].top = max(staffRange[n.staff - 1].top, topY + 2)
                        staffRange[n.staff - 1].bottom = min(staffRange[n.staff - 1].bottom, bottomY - 2)
                    }
                }
            }
        }

        // In jianpu any tuplet on the note's staff needs at least 12 steps on top.
        if (prop.jianpu) {
            n.elems.forEach { e ->
                e.pairs?.forEach { p ->
                    if (p.pairType == PairType.tuplet) {
                        staffRange[n.staff - 1].top = max(staffRange[n.staff - 1].top, 12.0)
                        return@forEach
                    }
                }
            }
        }
    }
}

/**
 * Gives each voice a starting height in steps, one list per staff in map order. One voice starts
 * at -2. Two voices are placed above and below, three add a middle voice at -4, and four or more
 * stack down from 6 by size plus voiceSeg. Example: four voices of size 1 start at 6, -4, -14 and
 * -24.
 */
private fun calcVoicePos(map: Map<Int, Map<Int, Int>>): List<List<Int>> {
    // vertical start position of each voice, per staff
    val pos0 = mutableListOf<List<Int>>()
    map.values.forEach {
        val pointsPos = mutableListOf<Int>()
        if (it.size <= 1) {
            pointsPos.add(-6 + 4)
        } else if (it.size == 2) {
            pointsPos.add(2)
            pointsPos.add(-7 - max(it[1] ?: 0, 2) * elemHi)
        } else if (it.size == 3) {
            pointsPos.add(max(it[1] ?: 0, 2) * elemHi + 5)
            pointsPos.add(-4)
            pointsPos.add(-13 - max(it[2] ?: 0, 2) * elemHi)
        } else {
            var space = 6
            for (p in 0..<it.size) {
                pointsPos.add(space)
                space -= (it[p] ?: 0) + voiceSeg
            }
        }
        pos0.add(pointsPos)
    }
    return pos0
}
