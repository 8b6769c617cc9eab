/*
 * Draws one measure of a score line into a drawing group, either as jianpu or on a staff.
 * drawMeasure is the entry point. It draws a multi-measure rest through drawMultipleRest.
 * Otherwise it draws jianpu notes using beams and dashes from calJianpuBeam and createJianpuBeams,
 * or it draws staff notes and clefs. After that it adds key and time signatures, harmonies,
 * directions and endings. Beam x positions are relative to the note that owns them, and each note
 * gets the beams whose nn is its index. When the sing-rhythm option is on, drawSingRhythm splits a
 * single-staff jianpu measure into beat groups and draws red arrows for each group through
 * drawRhythmArrows.
 */
package com.galnero.xmlscore.drawscore.drawmeasure

import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemLine
import com.galnero.xmlscore.drawscore.DrawItemPaths
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScoreLine
import com.galnero.xmlscore.drawscore.PathItem
import com.galnero.xmlscore.drawscore.drawnote.drawNote
import com.galnero.xmlscore.drawscore.drawnote.drawNoteJianpu
import com.galnero.xmlscore.drawscore.drawnote.lineToY
import com.galnero.xmlscore.model.MeasureNote
import com.galnero.xmlscore.model.MusCLef
import com.galnero.xmlscore.model.MusLineStaff
import com.galnero.xmlscore.model.MusMeasure
import com.galnero.xmlscore.music.MeasureInfo
import com.galnero.xmlscore.util.colorValue
import kotlin.math.abs

/**
 * Notes with type above 4 are grouped with later notes of the same staff and voice that fall
 * inside the same window, and each group becomes beam levels. Non-rest notes with type below 4 get
 * dashes after them instead, stored as beams at level -4.
 */
private fun calJianpuBeam(measure: MusMeasure, spaceH: Double, measInfo: MeasureInfo): MutableList<JianpuBeam> {
    val beams = mutableListOf<JianpuBeam>()
    // Records indices already placed in a group, so that a note reached by an earlier scan does
    // not start a second group.
    val hasSetNn = mutableMapOf<Int, Boolean>()
    // When the beat unit is 8, the window is 720 ticks instead of measure.beatTicks.
    val beamTick = if (measure.curBeatu == 8) 480 + 240 else measure.beatTicks
    for ((nn, note) in measure.notes.withIndex()) {
        if (note.hide) continue
        if (note.type > 4) { // 8分音符及更短
            if (nn > 0 && hasSetNn[nn] == true) continue
            // Start of the window holding the note, with 4 ticks of tolerance: tick 476 with
            // beamTick 480 gives 480 / 480 * 480 = 480.
            val currTick = (note.tick + 4) / beamTick * beamTick
            val nns = mutableListOf(nn)
            hasSetNn[nn] = true
            var i = nn + 1
            while (i < measure.notes.size) {
                val nextNote = measure.notes[i]
                if (nextNote.staff != note.staff) break
                // A run of grace notes after a normal note becomes its own group. The loop leaves
                // i on the first non-grace note after the run, so the scan goes on from that note.
                if (note.grace == null && nextNote.grace != null) { // grace 与其后的音符合在一起
                    val nextNns = mutableListOf<Int>()
                    while (i < measure.notes.size && measure.notes[i].grace != null) {
                        nextNns.add(i)
                        hasSetNn[i] = true
                        if (i == measure.notes.size - 1) break
                        i++
                    }
                    measure.createJianpuBeams(nextNns, beams, spaceH)
                    // The run reached the last note and that note is still a grace note, so
                    // nothing is left to join the group.
                    if (measure.notes[i].grace != null) break
                    continue
                } else if (nextNote.grace == null && note.grace != null) {
                    break
                }
                if ((nextNote.tick > note.tick || nextNote.grace != null) && nextNote.v == note.v) {
                    // The next note starts in a later window, counting 4 ticks early: with
                    // currTick 0 and beamTick 480, a note at tick 476 ends the group.
                    if (nextNote.tick - currTick >= beamTick - 4) break
                    if (nextNote.type > 4) {
                        // Hidden short notes are marked as used but receive no beam.
                        if (!nextNote.hide) nns.add(i)
                        hasSetNn[i] = true
                    }
                }
                i++
            }
            if (nns.isNotEmpty()) {
                measure.createJianpuBeams(nns, beams, spaceH)
            }
        } else {
            // Only quarters (type 4), shorter values and rests are excluded here, so dashes go to
            // types 1 to 3.
            if (note.rest != null || note.type >= 4) continue
            // Type 2 gets one dash and other types get three, and a dot adds one: a dotted type 2
            // gets 2.
            var count = if (note.type == 2) 1 else 3
            if (note.dots > 0) count++

            val nextNote: MeasureNote? = if (nn < measure.notes.size - 1) measure.notes[nn + 1] else null
            // Dashes fill the space up to the next note when that note is on the same staff and
            // later. Otherwise they fill up to the measure end, less keyw when there are more than
            // three dashes.
            val distance = if (nextNote != null && nextNote.staff == note.staff && nextNote.tick > note.tick) {
                nextNote.x - note.x
            } else {
                measInfo.w - note.x - if (count > 3) (measInfo.keyw ?: 0.0) else 0.0
            }
            var lastX = 0.0
            // With distance 100 and count 3, gap is 25, so the dashes start at 25, 50 and 75, each
            // spaceH long.
            val gap = distance / (count + 1)

            for (i in 0 until count) {
                lastX += gap
                val jb = JianpuBeam(nn, lastX, lastX + spaceH, -4)
                beams.add(jb)
            }
        }
    }
    return beams
}

/**
 * Each level ii runs from the first note that has more than ii tails through the following notes
 * that also have more than ii. With tails [1,2,2,1], level 0 spans all four notes and level 1
 * spans notes 1 to 2.
 */
fun MusMeasure.createJianpuBeams(
    noteIndexes: List<Int>, beams: MutableList<JianpuBeam>,
    spaceH: Double
) {
    val lastNote = notes[noteIndexes.last()]
    var lastNn = 0
    for ((i, nn) in noteIndexes.withIndex()) {
        val note = notes[nn]
        // A note with no more tails than the one before opens no new level, because earlier beams
        // already cover it.
        if (note.tails <= lastNn) {
            lastNn = note.tails
            continue
        }
        // set beam of grace note
        val startX = if (note.grace != null) spaceH * 0.3 else 0.0
        for (ii in lastNn until note.tails) {
            // By default the beam ends 1.5 spaceH past the group's last note, measured from this
            // note's x.
            var endX = lastNote.x - note.x + 3 * 0.5 * spaceH
            // if next note's tails are not more than this level, then set beam endX
            for (jj in (i + 1) until noteIndexes.size) {
                val nextNote = notes[noteIndexes[jj]]
                // The first later note with ii tails or fewer ends this level at the note before
                // it.
                if (nextNote.tails > ii) continue
                endX = notes[noteIndexes[jj - 1]].x - note.x + 3 * 0.5 * spaceH
                break
            }
            val jb = JianpuBeam(noteIndexes[i], startX, endX, ii)
            beams.add(jb)
        }
        lastNn = note.tails
    }
}

fun DrawScoreLine.drawMeasure(
    measGroup: DrawGroup, measure: MusMeasure,
    preMeasure: MusMeasure?,
    measInfo: MeasureInfo,
    lineStaff: MusLineStaff,
    firstMeas: Boolean,
    oneLine: Boolean,
    curClefs: List<MusCLef>,
    maxMeas: Int,
    xMax: Int?
) {
    val ls = this
    measure.color?.apply {
        measGroup.color = this.colorValue()
    }
    if (measure.mrest != null) {
        // mrest holds the number that is drawn over the rest bar.
        val nn = measure.mrest!!
        val startX = if (ls.prop.jianpu) { // 简谱
            if (measure.time == null) 0.0 else ls.prop.lineH * 2
        } else { // 五线谱
            // When keyw is set, startX stays 0 because drawMultipleRest adds keyw itself.
            // Otherwise, with fifths -3 and a time signature on a line that is not oneLine, startX
            // is 2 + 3 = 5 lineH.
            if (measInfo.keyw != null) 0.0 else {
                var x = 0.0
                if (oneLine) x += ls.prop.lineH * 3
                if (measure.time != null) x += ls.prop.lineH * 2
                val fifths = measure.fifths?.fifths ?: 0
                if (fifths != 0) x += abs(fifths) * ls.prop.lineH
                x
            }
        }
        drawMultipleRest(ls, measGroup, nn, measure.staves, measInfo, startX)
    } else if (ls.prop.jianpu) {
        val jianpuBeamArray = calJianpuBeam(measure, ls.prop.lineH, measInfo)
        for (nn in measure.notes.indices) {
            val ja = jianpuBeamArray.filter {it.nn == nn}.toMutableList()
            ls.drawNoteJianpu(measGroup, measure, measInfo, nn, lineStaff.trackId, ja, maxMeas)
        }
        if (ls.prop.isShowSingRhythm) drawSingRhythm(ls, measGroup, measure, measInfo.w)
    } else {
        for (note in measure.notes) {
            // Notes whose staff has a negative offset are skipped.
            if (note.staff <= ls.staffOffset.size && ls.staffOffset[note.staff - 1] < 0) continue
            ls.drawNote(measGroup, measure.notes, note, ls.prop.lineH, lineStaff.staffLines, lineStaff.trackId)
        }
        // 绘制谱号
        measure.musClefs?.forEach {
            // In one-line mode, clefs at or before the measure start are not drawn.
            if (it.x <= 0.0 && oneLine) return@forEach
            var offsetX = 0.0
            // A backward repeat at the end of the previous measure moves the clef left by one
            // lineH.
            if (preMeasure?.rbar?.repeat == "backward") offsetX -= ls.prop.lineH
            if (it.x == 0.0 && ls.prop.oneLine) {
                if (measInfo.mm != 0) ls.drawClef(measGroup, it, -measInfo.offsetX, lineStaff.trackId, true)
            } else {
                ls.drawClef(measGroup, it, offsetX, lineStaff.trackId, true, measInfo.keyw)
            }
        }
    }

    // 绘制调号,拍号
    if (measInfo.mm != 0 && (!oneLine || ls.prop.jianpu)) {
        var curX = ls.prop.lineH * 0.5 - measInfo.offsetX
        if (measure.fifths != null) {
            // A jianpu measure with an ending places the key 4 lineH above baseY. Otherwise scoreY
            // stays null.
            val scoreY = if (ls.prop.jianpu && measure.ends != null) ls.baseY - ls.prop.lineH * 4 else null
            val fifths = measure.fifths!!.fifths
            val cancel = measure.fifths!!.cancel ?: 0
            ls.drawFifths(measGroup, fifths, cancel, curClefs, lineStaff.trackId, ls.prop.lineH, curX, scoreY, xMax)
            curX += ls.prop.lineH * measure.fifths!!.fifthsW
        }
        // In jianpu the time signature starts again at the line start. On a staff it follows the
        // key signature with a gap of half a lineH.
        if (measure.time != null && measInfo.mm != 0) {
            if (ls.prop.jianpu) { // 简谱
                curX = ls.prop.lineH * 0.5 - measInfo.offsetX
            } else {
                curX += ls.prop.lineH * 0.5
            }
            ls.drawTime(measGroup, measure.time!!, lineStaff.staves, lineStaff.trackId, ls.prop.lineH, curX)
        }
    }

    // 绘制和弦
    measure.harmonys?.forEach { harmony -> ls.drawHarmony(measGroup, harmony, maxMeas) }
    // 绘制乐曲的表情符号
    val spaceH = if (firstMeas && oneLine) ls.prop.normalLineH else ls.prop.lineH
    measure.dirs?.forEach { dir ->
        if (measInfo.mm != 0 || !firstMeas || !dir.isMetronome || dir.tick != 0)
            ls.drawDir(measGroup, dir, spaceH)
    }

    measure.pdirs?.forEach { dir -> ls.drawPdir(measGroup, dir, lineStaff.trackId) }

    // Endings are drawn only when firstMeas is true. Stop endings are also left out when
    // prop.oneLine is set.
    if (measure.ends != null && firstMeas) {
        val ending = measure.ends!!
        ls.drawEnding(measGroup, ending)
    }
    if (!ls.prop.oneLine && measure.stopEnds != null && firstMeas) {
        val ending = measure.stopEnds!!
        ls.drawEnding(measGroup, ending, true)
    }
}

/**
 * For each staff, draws a thick bar from startX + 10% of the width + keyw to 90% of the width,
 * with end strokes lineH above and below it and the count centered above the bar.
 */
private fun drawMultipleRest(
    ls: DrawScoreLine, group: DrawGroup, nn: Int, staves: Int, measInfo: MeasureInfo,
    startX: Double
) {
    val curX = startX + measInfo.w * 0.10 + (measInfo.keyw ?: 0.0)
    val endX = measInfo.w * 0.90
    val y = if (ls.prop.jianpu) ls.prop.lineH * 3 else ls.prop.lineH * 2
    for (staff in 1..staves) {
        val curY = y + ls.staffOffset[staff - 1]
        ls.addToGroup(DrawItemLine(curX, curY, endX, curY, 5.0), group)
        ls.addToGroup(DrawItemLine(curX, curY - ls.prop.lineH, curX, curY + ls.prop.lineH), group)
        ls.addToGroup(DrawItemLine(endX, curY - ls.prop.lineH, endX, curY + ls.prop.lineH), group)
        val item = DrawItemText(nn.toString(), (curX + endX) / 2, curY - 5, 20.0)
        ls.addToGroup(item, group)
    }
}

/**
 * ticks is the beat length and ticks4 is the span of the group. The path first draws one V per
 * beat, down to headH and back, then draws one arrow per note duration in arrows.
 */
private fun drawRhythmArrows(
    ls: DrawScoreLine, group: DrawGroup, ticks: Int, ticks4: Int, arrows: List<Int>,
    sx: Double, sy: Double, width: Double, headH: Double
) {
    val path = mutableListOf<PathItem>(PathItem.M(0.0, 0.0))
    // Beats in the span, with 10 ticks of tolerance: a span of 960 with a beat of 480 gives 2.
    val lastArrow = (ticks4 + 10) / ticks
    // With width 100 and 2 beats, preX is 25 and the zigzag points are (25,headH), (50,0),
    // (75,headH), (100,0).
    val preX = width / 2.0 / lastArrow
    val arrowH = ls.prop.lineH * 0.75
    var x = preX
    for (ii in 1..lastArrow) {
        path.add(PathItem.L(x, headH))
        x += preX
        path.add(PathItem.L(x, 0.0))
        x += preX
    }
    val hlfTitks = ticks / 2
    var tick = 0
    for (note in arrows) {
        tick += note
        // The arrow starts at the last half-beat before the note's end: a beat of 480 and tick 480
        // give 470 / 240 * 240 = 240.
        val eTick = (tick - 10) / hlfTitks * hlfTitks // 向下取半拍整数
        val eX = eTick * width / ticks4
        val pt = (tick - 1) % ticks
        // 小节前半段从0～lastY,后半段 0～-lastY，然后重复循环
        val y: Double
        val lastY: Double
        // In the first half of a beat the arrow rises from 0 toward headH. Later it falls from
        // headH: tick 480 gives pt 479, so lastY is headH / 240.
        if (pt <= hlfTitks) {
            lastY = pt * headH / hlfTitks
            y = 0.0
        } else {
            lastY = (ticks - pt) * headH / hlfTitks
            y = headH
        }
        val arrowX = tick * width / ticks4
        path.add(PathItem.M(eX, y))
        path.add(PathItem.LArrow(arrowX, lastY, arrowH))
    }
    val pItem = DrawItemPaths(sx, sy, path)
    pItem.color = 0xFFFF0000.toInt()
    pItem.strokeWidth = if(ls.prop.lineH > 5.0) ls.prop.lineH * 0.2 else 1.0
    ls.prop.addToGroup(pItem, group)
}
// 绘制视唱节奏箭头指示
private fun drawSingRhythm(
    ls: DrawScoreLine, group: DrawGroup, measure: MusMeasure,
    measW: Double
) {
    // Multi-staff measures are skipped. Non-grace notes are collected until a group ends on a beat
    // boundary or at the last note, and each group is drawn as one set of arrows.
    if (measure.staves > 1) return // 复调暂时不支持，先跳过
    val arrowW = ls.prop.lineH * 1.6
    val arrowH = ls.prop.lineH * 2.0
    val arrows = mutableListOf<Int>()
    // The beat length is 240 ticks for beat unit 8, 960 for 2, and 480 otherwise.
    val ticks4 = if (measure.curBeatu == 8) 480 / 2  else if (measure.curBeatu == 2) 480 * 2 else 480
    var startTick = 0
    var startX = 0.0
    var width = 0.0
    for ((nn, note) in measure.notes.withIndex()) {
        if (note.grace != null) continue
        if (arrows.isEmpty()) {
            startTick = note.tick
            startX = note.x
        }
        arrows.add(note.ticks)
        val tick = note.tick + note.ticks - startTick
        val offset = tick % ticks4
        // The group goes on while its end lies more than 5 ticks from a beat boundary. With a beat
        // of 480, a first eighth ending at 240 continues the group and a second one ending at 480
        // closes it.
        if ((5 <= offset && offset <= ticks4 - 5) && nn != measure.notes.size - 1) continue
        width = measW - startX - arrowW
        // A single note longer than a beat stretches up to the next note on the same staff, or to
        // the measure end when there is none. A group of several notes reaches arrowW past its
        // last note.
        if (arrows.size <= 1 && note.ticks > ticks4) {
            if (nn < measure.notes.size - 1 && measure.notes[nn + 1].staff == note.staff) {
                width = measure.notes[nn + 1].x - startX - arrowW
            }
        } else {
            width = note.x - startX + arrowW
        }
        // A lone note lasting exactly one beat gets a fixed width of 1.3 arrowW.
        if (arrows.size == 1 && tick == ticks4) {
            // 四分音符，x适当左移一点
            startX -= arrowW / 5
            width = arrowW * 1.3
        }
        val sy = ls.lineToY(note.noteJianpuLine - 3, note.staff, ls.prop.lineH)
        drawRhythmArrows(ls, group, ticks4, tick, arrows, startX, sy, width, arrowH)
        // Clearing arrows makes the next note reset startTick and startX for a new group.
        arrows.clear()
    }
}
