/*
 * Draws one staff row of a score system: the name, group brackets and a header of clef, key and
 * time, then courtesy signs at the right edge and every measure of the line with its numbers and
 * barlines. drawLineStaff is the entry point, and the private helpers supply staff offsets, group
 * heights, visible clefs, and any clef, key or time change in measure m2, the first measure after
 * this line. Horizontal layout is tracked by line1H (header width used so far), measW (right edge
 * left free of courtesy signs) and baseX (running sum of measure widths). The shared staffOffset
 * is set first and baseY grows at the end, so staves must be drawn top to bottom.
 */
package com.galnero.xmlscore.drawscore

import android.graphics.Color

import com.galnero.xmlscore.drawscore.drawmeasure.drawBarline
import com.galnero.xmlscore.drawscore.drawmeasure.drawClefs
import com.galnero.xmlscore.drawscore.drawmeasure.drawFifths
import com.galnero.xmlscore.drawscore.drawmeasure.drawMeasure
import com.galnero.xmlscore.drawscore.drawmeasure.drawPdir
import com.galnero.xmlscore.drawscore.drawmeasure.drawTime
import com.galnero.xmlscore.model.BarlineType
import com.galnero.xmlscore.model.GroupType
import com.galnero.xmlscore.model.MeasureFifths
import com.galnero.xmlscore.model.MusCLef
import com.galnero.xmlscore.model.MusLineStaff
import com.galnero.xmlscore.model.MusRect
import com.galnero.xmlscore.model.MusTime
import com.galnero.xmlscore.music.MusGlyphs
import com.galnero.xmlscore.music.measGroupId
import com.galnero.xmlscore.view.IScoreView

import app.logging.Logger

import kotlin.math.abs

/**
 * 绘制系统中的一个五线谱
 */
fun DrawScoreLine.drawLineStaff(staffGroup: DrawGroup, lineStaff: MusLineStaff, staffNum: Int, staffLast: Boolean) {
    // Offsets are set before anything is drawn. Hidden staves hold -1, so last { it >= 0 } finds
    // the top of the lowest visible staff; at least one staff must be visible or last throws.
    staffOffset = getStaffOffset(lineStaff)
    val staffOffOffset = staffOffset.last { it >= 0 }
    // Full height down to the bottom line of the lowest visible staff. For example, offsets [0,
    // 70] with lineH 10 give 110, and baseY grows by this amount at the end.
    val baseDy = staffOffOffset + 4 * prop.lineH
    val baseTrackId = getBaseTrackId(lineStaff)
    // 绘制谱表名称
    if (lineStaff.name != null) {
        // The font uses the smaller of lineH and normalLineH, so names stop growing on zoomed-in
        // staves.
        val fontSize = if (prop.lineH > prop.normalLineH) 2 * prop.normalLineH else 2 * prop.lineH
        val x = -fontSize * 0.75
        val text = DrawItemText(lineStaff.name, x, baseDy / 2, fontSize).apply { align = DrawItemText.Align.Right }
        // A name is tied to the track only for a single staff; a multi-staff part passes null.
        addItem(staffGroup, text, if (lineStaff.staves == 1) lineStaff.trackId else null)
    }
    // 大括号、中括号等分组
    val groupInfo = getGroupInfo(staffNum)
    if (!prop.oneLine && groupInfo != null) {
        drawGroups(staffGroup, groupInfo)
    }

    var line1H = prop.lineH
    var measW = musLine.w
    // 绘制五线谱
    if (prop.jianpu) {
        // In jianpu the header width starts from the configured key-signature position, not the
        // staff-notation header.
        line1H = prop.jpFifthsPos.first
        val fifthsY = prop.jpFifthsPos.second
        if (staffLast && prop.scoreSettings.isShowMetronome && lineIndex != 0) {
            val firstMeas = score.parts[lineStaff.parti].measures[musLine.m1]
            firstMeas.fifths?.also { fifths ->
                drawFifths(staffGroup, fifths.fifths, 0, null, baseTrackId, prop.lineH, line1H, baseY + fifthsY)
            }
        }
        lineStaff.time?.also { time ->
            if (time.beats != 0) {
                // The time is drawn only when beats is 0; any other value returns from this
                // lambda.
                return@also
            }
            drawTime(staffGroup, time, lineStaff.staves, baseTrackId, prop.lineH, 0.0)
        }
    } else {
        // 五线
        drawFiveLine(staffGroup, lineStaff, if (prop.oneLine) musLine.w + 0.5 else musLine.w, baseTrackId, 0.0)
        // Courtesy time and key signatures at the right edge come from measure m2. They are placed
        // right to left, and measW shrinks each time. For example, with w 500, lineH 10 and
        // fifthsW 2, the time goes at 480, the key at 455, and measW ends at 450.
        if(!hideChangedAttr(lineStaff)){
            changedTime(lineStaff)?.also { time ->
                drawTime(staffGroup, time, lineStaff.staves, baseTrackId, prop.lineH, measW - 2 * prop.lineH)
                measW -= 2 * prop.lineH
            }
            changedFifths(lineStaff)?.also { fifths ->
                val fifthsX = measW - (fifths.fifthsW + 0.5) * prop.lineH
                drawFifths(staffGroup, fifths.fifths, fifths.cancel ?: 0,
                    lineStaff.musClefs, baseTrackId, prop.lineH, fifthsX)
                measW = fifthsX - prop.lineH * 0.5
            }
        }
        // 线谱的首个小节的谱号、调号、拍号需要绘制
        if (!prop.oneLine) {
            drawClefs(staffGroup, lineStaffClefs(lineStaff), line1H, baseTrackId)
            // Clefs take 3.5 line heights. The key adds (1 + |fifths|) line heights, and the time
            // adds 3. With lineH 10 and fifths -3, line1H goes 10 → 45 → 85 → 115.
            line1H += prop.lineH * 3.5
        }
        // Courtesy clefs sit at whatever measW is left after the courtesy time and key.
        changedClefs(lineStaff, measW)?.also {
            drawClefs(staffGroup, it, 0.0, baseTrackId, cueSize = true)
        }
        if (!prop.oneLine) {
            // 普通调(非简谱)，绘制线谱的第一个小节调号
            drawFifths(staffGroup, lineStaff.fifths, 0, lineStaff.musClefs, baseTrackId, prop.lineH,  line1H)
            if (lineStaff.fifths != 0) {
                line1H += prop.lineH * (1 + abs(lineStaff.fifths))
            }
            // 普通调(非简谱)，绘制线谱的第一个小节拍号
            lineStaff.time?.also {
                drawTime(staffGroup, it, lineStaff.staves, baseTrackId, prop.lineH, line1H)
                line1H += 3 * prop.lineH
            }
        }
    }

    var baseX = 0.0
    // 绘制跨越多个小节的pdir
    prop.continues?.getContinuePDirs(lineIndex, lineStaff.parti)?.forEach {
        // Only continuing directions made for the current notation mode (jianpu or staff) are
        // drawn.
        if (prop.jianpu == it.jianpu) {
            drawPdir(staffGroup, it, baseTrackId)
        }
    }
    val clefs = lineStaff.musClefs
    // Carried through the loop, so each measure gets the most recent key, even when it sets none
    // itself.
    var lastFifths = lineStaff.fifths
    // 开始在谱表上绘制小节（音符）
    for (meas in musLine.m1 until musLine.m2) {
        val part = score.parts[lineStaff.parti]
        val measures = part.measures
        val info = prop.measureInfos[meas]
        val measure = measures[info.mm]
        // A zero-width measure is skipped without advancing baseX.
        if(measure.w == 0.0){
            continue
        }
        if (prop.oneLine && info.keyw != null) {
            // In single-line mode, keyw pulls the measure left, so the following measures shift
            // with it.
            baseX -= info.keyw!!
        }
        lastFifths = measure.fifths?.fifths ?: lastFifths
        // Only the first measure of a staff-notation line starts after the header width.
        val xStart = if (meas == musLine.m1 && !prop.jianpu) line1H else 0.0
        info.marginLeft = xStart.toDouble()
        if(measure.time!=null){
            info.marginLeft += prop.lineH * 1.5
        }
        val pMeas = DrawGroup(baseX + info.offsetX, 0.0, "meas_${info.mm}")
        addToGroup(pMeas, staffGroup, listOf(measGroupId(meas)))
        // Numbers go only on the last staff of the system. In jianpu they appear only in Normal
        // sing mode.
        val showNum =  measure.showNum;
        if(staffLast && showNum != null && prop.isShowMeasureNum &&
            (!prop.jianpu || prop.jianpuSingMode==IScoreView.JianpuSingMode.Normal)) {
            val fontSize = prop.lineH * 1.5
            val y = -fontSize * if(prop.jianpu) 0.1 else 0.4;
            val num:Int = showNum;
            // With one line or more than three parts, the number gets a box. The box width scales
            // with the digit count: 1, 1.5 or 2 font sizes for 1, 2 or 3+ digits.
            if (prop.oneLine || prop.score.parts.size > 3) {
                val x = -info.offsetX
                addToGroup(DrawItemText(num.toString(), x, y-fontSize*0.4, fontSize), pMeas)
                val w= when{
                    num >= 100-> fontSize * 2
                    num >= 10 -> fontSize * 1.5
                    else -> fontSize
                }
                addToGroup(
                    DrawItemRect(
                        MusRect(
                            x - fontSize * 0.2, y - fontSize * 1.4, w, fontSize * 1.2
                        )
                    ),
                    pMeas
                )
            } else {
                // Otherwise a gray number goes one line height left, but only when the line itself
                // starts more than lineH from the left.
                val x = if(musLine.x >prop.lineH) -prop.lineH else 0.0;
                val numText = DrawItemText(num.toString(), x, y, fontSize)
                numText.color = Color.GRAY
                addToGroup(numText, pMeas)
            }
        }
        // Previous measure on the same line, or null for the line's first measure.
        val prvMeas = if (meas > musLine.m1) {
            measures[prop.measureInfos[meas - 1].mm]
        } else {
            null
        }
        // Each element's id is reset to origId before drawing.
        measure.notes.forEach {
            it.elems?.forEach { elem ->
                elem.id = elem.origId
            }
        }
        drawMeasure(
            pMeas,
            measure,
            prvMeas,
            info,
            lineStaff,
            staffLast,
            meas == musLine.m1 && !prop.oneLine,
            curClefs = clefs,
            maxMeas = lastFifths,
            xMax = part.transpose?.chromatic
        )
        // By default a barline spans one staff (four line gaps). A brace group stretches it to the
        // group height, so barlines join the staves of a grand staff.
        var lineHBar = prop.lineH * 4
        // 单个谱表设置刚刚绘制大括号分组时，小节线等需要调整
        if (groupInfo != null && groupInfo[0].first == GroupType.brace) {
            lineHBar = groupInfo[0].second
        }
        measure.lbar?.also { lbar ->
            if (prop.jianpu) {
                line1H = prop.lineH
            }
            // A left barline goes after the header on a line's first measure, at keyw (or 2.0) in
            // single-line mode, and at 0 elsewhere.
            var lbarX = if (meas == musLine.m1 && !prop.oneLine) {
                line1H
            } else if (prop.oneLine) info.keyw ?: 2.0 else 0.0
            // A mid-line forward repeat that also changes time is moved 3 line heights right, past
            // the time signature.
            if (meas > musLine.m1 && measure.time != null && lbar.repeat == "forward") {
                lbarX += prop.lineH * 3
            }

            drawBarline(pMeas, lbar, lbarX, lineHBar, lineStaff.staves, baseTrackId)
        }
        var rbar = measure.rbar
        // In single-line mode the right barline sits 1 unit left of the measure's right edge.
        val rbarX = info.w - info.offsetX - if (prop.oneLine) 1 else 0
        if(measure.mrest!=null){
            // A multi-measure rest takes the right barline of the last measure it covers. For
            // example, mm 10 with mrest 4 uses measure 13.
            rbar = measures[info.mm + measure.mrest - 1 ].rbar
        }
        drawBarline(pMeas, rbar, rbarX, lineHBar, lineStaff.staves, baseTrackId)
        baseX += info.w
    }
    baseY += baseDy
}

/**
 * Track ids shift by one when the score has only the left hand.
 */
fun DrawScoreLine.getBaseTrackId(lineStaff: MusLineStaff):Int{
    return lineStaff.trackId + if (score.onlyLeftHand) 1 else 0
}
/**
 * Builds the group types and heights that begin at this staff, or returns null when there is none.
 */
private fun DrawScoreLine.getGroupInfo(staffNum: Int): List<Pair<GroupType, Double>>? {
    val lineStaff = musLine.lineStaves[staffNum]
    val groupInfos = mutableListOf<Pair<GroupType, Double>>()
    score.groups?.forEach { group ->
        if (lineStaff.parti == group.p1 && group.p2 - group.p1 + 1 > 1) {
            if (staffNum < musLine.lineStaves.size - 1) {
                var groupH = 0.0
                var k = 0
                if (staffNum <= group.p2) {
                    // Scans down to index p2, adding up the staff count and the height from this
                    // staff's top to the bottom of the last visible staff. Hidden staves add
                    // nothing.
                    for (i in staffNum until musLine.lineStaves.size) {
                        val lineStaffI = musLine.lineStaves[i]
                        if (!prop.isHidden(lineStaffI, i)) {
                            k += lineStaffI.staves
                            groupH = lineStaffI.staffY + lineStaffI.height - lineStaff.staffY
                        }
                        if (i == group.p2) {
                            break
                        }
                    }
                }
                // A group is kept only if it covers more than one visible staff.
                if (k > 1) {
                    groupInfos.add(Pair(group.groupType, groupH))
                }
            }
        }
    }
    if (groupInfos.isEmpty()) {
        // 小节有多个谱表也默认加大括号分组（一般为钢琴谱）
        if (lineStaff.staves > 1) {
            groupInfos.add(Pair(GroupType.brace, lineStaff.calcHeight(prop.lineH, prop.oneLine)))
        } else {
            return null
        }
    }
    return groupInfos
}

/**
 * Keeps the part's clefs, minus those on hidden staves.
 */
private fun DrawScoreLine.lineStaffClefs(lineStaff: MusLineStaff): List<MusCLef> {
    val clefs = mutableListOf<MusCLef>()
    for (clef in lineStaff.musClefs) {
        if (staffHide(clef.staff, lineStaff)) {
            continue
        }
        clefs.add(clef)
    }
    return clefs
}

private fun DrawScoreLine.drawGroups(
    pScoreGet: DrawGroup,
    groupInfos: List<Pair<GroupType, Double>>
) {
    for ((groupType, groupH) in groupInfos) {
        // Groups shorter than 50 units are not drawn.
        if (groupH < 50) {
            continue
        }
        val drawItem: DrawItem
        when (groupType) {
            GroupType.bracket -> {
                val fontSize = 1.5 * prop.lineH
                val xOffset = -0.3 * fontSize * 2
                // A bracket is a thick vertical line, 0.3 font sizes wide and centered on the
                // glyph column, with hook glyphs at its top and bottom.
                addToGroup(DrawItemLine(xOffset + 0.3 * fontSize / 2, 0.0, xOffset + 0.3 * fontSize / 2, groupH, 0.3 * fontSize), pScoreGet)
                addToGroup(DrawItemText(MusGlyphs.BracketUp.code, xOffset, 0.0, fontSize), pScoreGet)
                drawItem = DrawItemText(MusGlyphs.BracketDown.code, xOffset, groupH, fontSize)
            }
            GroupType.brace -> {
                // The brace glyph is scaled from the group height. Its baseline is at groupH, and
                // it is nudged left in proportion to its size.
                val fontSize = 2.96 * groupH
                val xOffset = -fontSize * 0.024
                drawItem = DrawItemText(MusGlyphs.Brace.code, xOffset, groupH, fontSize)
            }
            GroupType.square -> {
                // A square group is a rectangle two line heights wide, to the left of the staves.
                val squareW = 2.0 * prop.lineH
                val bgRect = MusRect(-squareW, 0.0, squareW, groupH)
                drawItem = DrawItemRect(bgRect)
            }
            else -> {
                // Any other group type is logged and skipped.
                Logger.getInstance().e("xmlscore", "Can not support $groupType group")
                continue
            }
        }
        addToGroup(drawItem, pScoreGet)
    }
}

private fun DrawScoreLine.getStaffOffset(staff: MusLineStaff): DoubleArray {
    var staffH = 0.0
    val offsets = DoubleArray(staff.staves) { 0.0 }
    // Staves are numbered from 1. Each visible staff adds 4 line heights plus distances[k] to the
    // next offset, but only while k is within distances. For example, with distances [0, 30] and
    // lineH 10, the offsets are [0, 70].
    for (k in 1..staff.staves) {
        if (staffHide(k, staff)) {
            offsets[k - 1] = -1.0
        } else {
            offsets[k - 1] = staffH
            if (k < staff.distances.size) {
                staffH += 4 * prop.lineH + staff.distances[k]
            }
        }
    }
    return offsets
}
/**
 * Returns the clefs that change near the start of measure m2 (x < 30) as courtesy clefs, or null
 * if there are none.
 */
private fun DrawScoreLine.changedClefs(staff: MusLineStaff, baseX: Double): List<MusCLef>? {
    val clefs = mutableListOf<MusCLef>()
    val measures = score.parts[staff.parti].measures
    if (musLine.m2 > 0
        && musLine.m2 < measures.size
        && !hideChangedAttr(staff)
    ) {
        val measure = measures[musLine.m2]
        measure.musClefs?.also { clefArr ->
            val prevMeasure = measures[musLine.m2 - 1]
            for (clef in clefArr) {
                if (clef.x < 30) {
                    // Each copy moves to baseX. After a backward repeat it shifts one line height
                    // left, and after a light-light barline 0.2 line heights left.
                    clefs.add(clef.copy(x= when{
                        prevMeasure.rbar?.repeat == "backward" -> baseX - prop.lineH
                        prevMeasure.rbar?.barType == BarlineType.LightLight -> baseX - prop.lineH * 0.2
                        else -> baseX
                    }))
                }
            }
        }
    }
    return if( clefs.isEmpty()){
        null
    }else{
        clefs
    }
}

/**
 * Returns the time of measure m2, or null in single-line mode or when m2 is out of range.
 */
private fun DrawScoreLine.changedTime(staff: MusLineStaff): MusTime? {
    val measures = score.parts[staff.parti].measures
    if (prop.oneLine || musLine.m2 < 1
        || musLine.m2 >= measures.size) {
        return null
    }
    val measure = measures[musLine.m2]
    return measure.time
}

/**
 * Same rule as changedTime, but for the key signature.
 */
private fun DrawScoreLine.changedFifths(staff: MusLineStaff): MeasureFifths? {
    val measures = score.parts[staff.parti].measures
    if (prop.oneLine || musLine.m2 < 1
        || musLine.m2 >= measures.size) {
        return null
    }
    val measure = measures[musLine.m2]
    return measure.fifths
}

/**
 * Looks at measure m2 - 1, the last measure on this line. Courtesy signs are hidden if it sets
 * hidekeys. They are also hidden if it ends with a light-heavy barline, has no repeat, and has no
 * "Fine" direction (no directions counts as none).
 */
private fun DrawScoreLine.hideChangedAttr(staff: MusLineStaff): Boolean {
    val measures = score.parts[staff.parti].measures
    if (musLine.m2 > 0) {
        val measure = measures[musLine.m2 -1]
        if(measure.hidekeys == true){
            return true;
        }
        return measure.rbar?.barType== BarlineType.LightHeavy &&
                measure.rbar.repeat == null &&
                measure.dirs?.filter { it.text=="Fine" }?.isEmpty() ?: true;
    }
    return false;
}

private fun DrawScoreLine.staffHide(staffNum: Int, staff: MusLineStaff): Boolean {
    // In single-line mode no staff is hidden.
    if (prop.oneLine) {
        return false
    }
    // Per-staff details are keyed by the staff number as a string; a missing entry means visible.
    return staff.details?.get(staffNum.toString())?.hide ?: false
}
