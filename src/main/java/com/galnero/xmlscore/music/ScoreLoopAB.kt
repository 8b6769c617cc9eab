/*
 * Draws and keeps up the A-B loop markers on a rendered score, as extension functions on MusScore.
 * setLoopA and setLoopB store each end as a measure index, a note index and an optional fraction
 * of the measure width, swapping ends so that A stays before B. They then redraw through
 * updateLoopAB. updateLoopAB draws each end marker in the style chosen by setLoopParam, then a
 * band across every measure from A to B. Every item is tagged loopA, loopB or loopBgId, so each
 * redraw and cleanLoop can clear the earlier items first.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemCircle
import com.galnero.xmlscore.drawscore.DrawItemPaths
import com.galnero.xmlscore.drawscore.DrawItemRect
import com.galnero.xmlscore.drawscore.PathItem
import com.galnero.xmlscore.model.MusRect
import com.galnero.xmlscore.util.Color
import com.galnero.xmlscore.view.IScoreView

// 复读标记, 复读A-B
/** 画A-B */
fun MusScore.showLoopAB() {
    // The public no-argument form only forwards to updateLoopAB, so it redraws both markers and
    // the band.
    updateLoopAB()
}

/**
 * Two chevrons pointing left and right, joined by a horizontal line, spanning -7.8 to 7.8 around
 * the origin. drawArrow scales this against arrowLinePathSize.
 */
private val arrowLinePathItems = listOf(
    PathItem(PathItem.Type.M, listOf(-3.9, -5.2)),
    PathItem(PathItem.Type.L, listOf(-7.8, 0.0)),
    PathItem(PathItem.Type.L, listOf(-3.9, 5.2)),
    PathItem(PathItem.Type.M, listOf(3.9, -5.2)),
    PathItem(PathItem.Type.L, listOf(7.8, 0.0)),
    PathItem(PathItem.Type.L, listOf(3.9, 5.2)),
    PathItem(PathItem.Type.M, listOf(-7.8, 0.0)),
    PathItem(PathItem.Type.L, listOf(7.8, 0.0)),
)

/**
 * The same two chevrons without the joining line, spanning -6 to 6. The MidArrow style scales them
 * against arrowPathSize.
 */
private val arrowPathItems = listOf(
    PathItem(PathItem.Type.M, listOf(-3.0, -4.0)),
    PathItem(PathItem.Type.L, listOf(-6.0, 0.0)),
    PathItem(PathItem.Type.L, listOf(-3.0, 4.0)),
    PathItem(PathItem.Type.M, listOf(3.0, -4.0)),
    PathItem(PathItem.Type.L, listOf(6.0, 0.0)),
    PathItem(PathItem.Type.L, listOf(3.0, 4.0)),
)

/**
 * Design size of the two rounded boxes below. MidArrow rescales them so that their height becomes
 * 6 × lineH.
 */
private const val roundBoxWidth = 63.0
private const val roundBoxHeight = 121.0
private const val arrowPathSize = 10.0
private const val arrowLinePathSize = 13.0
/**
 * Box with rounded left corners and a flat right edge at x 63, used for A so it can butt against
 * the bar from the left.
 */
private val roundBoxItemsA = listOf(
    PathItem(PathItem.Type.M, listOf(63.0, 0.0)),
    PathItem(PathItem.Type.L, listOf(15.399999999999999, 0.0)),
    PathItem(PathItem.Type.C, listOf(10.0, 0.0, 8.100000000000001, 0.557, 6.140000000000001, 1.60279622)),
    PathItem(
        PathItem.Type.C,
        listOf(4.200000000000003, 2.64863878, 2.6499999999999986, 4.18337022, 1.6027962000000002, 6.13892578)
    ),
    PathItem(
        PathItem.Type.C,
        listOf(0.5570000000000022, 8.09448133, 0.0, 10.0341988, 0.0, 15.3833112)
    ),
    PathItem(PathItem.Type.L, listOf(0.0, 105.6)),
    PathItem(
        PathItem.Type.C,
        listOf(0.0, 111.0, 0.5569537000000011, 112.905519, 1.6027962000000002, 114.861074)
    ),
    PathItem(
        PathItem.Type.C,
        listOf(2.6499999999999986, 116.81663, 4.183370199999999, 118.351361, 6.138925800000003, 119.397204)
    ),
    PathItem(
        PathItem.Type.C,
        listOf(8.100000000000001, 120.443046, 10.034198799999999, 121.0, 15.383311200000001, 121.0)
    ),
    PathItem(PathItem.Type.L, listOf(63.0, 121.0)),
    PathItem(PathItem.Type.L, listOf(63.0, 121.0)),
    PathItem(PathItem.Type.L, listOf(63.0, 0.0)),
    PathItem(PathItem.Type.Z, listOf())
)
/**
 * Mirror of roundBoxItemsA with its rounded corners on the right, used for B to the right of the
 * bar.
 */
private val roundBoxItemsB = listOf(
    PathItem(PathItem.Type.M, listOf(0.0, 0.0)),
    PathItem(PathItem.Type.L, listOf(47.6, 0.0)),
    PathItem(PathItem.Type.C, listOf(52.966, 0.0, 54.9, 0.557, 56.8610742, 1.60279622)),
    PathItem(
        PathItem.Type.C,
        listOf(58.8166298, 2.64863878, 60.3513612, 4.18337022, 61.3972038, 6.13892578)
    ),
    PathItem(
        PathItem.Type.C,
        listOf(62.4430463, 8.09448133, 63.0, 10.0341988, 63.0, 15.3833112)
    ),
    PathItem(PathItem.Type.L, listOf(63.0, 105.616689)),
    PathItem(
        PathItem.Type.C,
        listOf(63.0, 110.965801, 62.4430463, 112.905519, 61.3972038, 114.861074)
    ),
    PathItem(
        PathItem.Type.C,
        listOf(60.3513612, 116.81663, 58.8166298, 118.351361, 56.8610742, 119.397204)
    ),
    PathItem(
        PathItem.Type.C,
        listOf(54.9055187, 120.443046, 52.9658012, 121.0, 47.6166888, 121.0)
    ),
    PathItem(PathItem.Type.L, listOf(0.0, 121.0)),
    PathItem(PathItem.Type.L, listOf(0.0, 121.0)),
    PathItem(PathItem.Type.L, listOf(0.0, 0.0)),
    PathItem(PathItem.Type.Z, listOf())
)

/**
 * 画A-B矩形标记
 * measureIdx：A/B在的小节索引
 */
private fun MusScore.showLoopAB(measureIdx: Int, isA: Boolean) {
    if (measureIdx !in prop.measureInfos.indices) return
    val measInfo = prop.measureInfos[measureIdx]
    val topMargin = 20

    // 按loopNn计算x
    val x: Double
    // A sits 10 before its note, or at 0 for note 0 or an out-of-range note. With noteOffset[2] =
    // 80, x = 70. A set fraction wins over the note: w 200 × 0.25 = 50.
    if (isA) {
        val mmP = loopMmPercentA
        if (mmP == null) {
            val nn = loopNnA ?: 0
            x = if (nn > 0 && nn < measInfo.noteOffset.size)
                measInfo.noteOffset[nn] - 10 else 0.0
        } else {
            x = measInfo.w * mmP
        }
    } else {
        val mmP = loopMmPercentB
        if (mmP == null) {
            // B sits 6 before the next note, so the whole of note nn is inside the loop. With
            // noteOffset[3] = 120 and nn = 2, x = 114. The last note, or no note, uses the measure
            // width minus 5.
            val nn = loopNnB ?: -1
            x = (if (nn in 0 until measInfo.noteOffset.size - 1)
                measInfo.noteOffset[nn + 1] - 1
            else
                measW(measInfo)) - 5.0
        } else {
            x = measInfo.w * mmP
        }
    }
    val keyword = "loop" + if (isA) "A" else "B"
    // Clearing by keyword first makes each call replace the previous marker for this end instead
    // of stacking a new one.
    prop.clearItem(keyword)
    // The first item under the measure's group id must be a DrawGroup. Otherwise nothing is drawn,
    // although the old marker has already been cleared.
    val group = prop.drawItemKeywords[measGroupId(measureIdx)]?.first() as? DrawGroup ?: return
    prop.addDirtyLine(group)
    val loopColor = loopBorderColor ?: Color.rgb(78, 153, 106)

    // Draws a filled circle 20 above the top, centred on a bar of width frameW, with the double
    // chevron scaled to fit. For frameW 5 the diameter argument is 13 and the zoom is 13 / 13 = 1.
    fun drawArrow(frameW: Double) {
        // 上边加个箭头
        val arrowWidth = frameW + 8
        run {
            val item = DrawItemCircle(x + frameW / 2, -20.0, arrowWidth)
            item.fill = loopColor
            prop.addToGroup(item, group, listOf(keyword))
            val item2 = DrawItemPaths(x + frameW / 2, -20.0, arrowLinePathItems)
            item2.strokeWidth = 2.6
            item2.zoom = arrowWidth / arrowLinePathSize
            item2.color = Color.rgb(188, 185, 179)
            item2.roundLineEnd = true
            prop.addToGroup(item2, group, listOf(keyword))
        }
    }

    // A thick bar of 5 sits left of x for A and right of x for B. The thin bar of 2 and the dots
    // go on the inner side, mirroring a repeat barline.
    if (loopStyle == IScoreView.LoopStyle.RepeatBarline) {
        // 反复记号
        val barWidth = 5.0
        // 粗线条
        val item1 = DrawItemRect(
            MusRect(if (isA) x - barWidth else x, 0.0, barWidth, measInfo.h.toDouble())
        )
        item1.fill = loopColor
        prop.addToGroup(item1, group, listOf(keyword))
        // 细线条
        val item2 = DrawItemRect(
            MusRect(if (isA) x + 2 else x - barWidth, 0.0, 2.0, measInfo.h.toDouble())
        )
        item2.fill = loopColor
        prop.addToGroup(item2, group, listOf(keyword))
        // 圆点
        val line1 = getCurLine(measureIdx) ?: return
        for (staff in line1.musLine.lineStaves) {
            val y = staff.staffY
            val d = 2.0 // 圆点大小
            // Each staff gets two dots at staffY + 15 and staffY + 25. They sit at x + 8 for A and
            // at x - 9 for B.
            val item3 = DrawItemCircle(if (isA) x + d * 4 else x - barWidth - d * 2, y + 15, d)
            item3.fill = loopColor
            prop.addToGroup(item3, group, listOf(keyword))
            val item4 = DrawItemCircle(if (isA) x + d * 4 else x - barWidth - d * 2, y + 25, d)
            item4.fill = loopColor
            prop.addToGroup(item4, group, listOf(keyword))
        }
        drawArrow(barWidth)
    } else if (loopStyle == IScoreView.LoopStyle.TopArrow) {
        // 上边加个箭头
        val arrowH = measInfo.h + topMargin * 2
        // The bar runs from -10 to h + 20. With h 40 it spans -10 to 60, and the foot below starts
        // at 60.
        val item = DrawItemRect(MusRect(x, -topMargin / 2.0, 5.0, arrowH - topMargin / 2.0))
        item.fill = loopColor
        prop.addToGroup(item, group, listOf(keyword))
        val ww = 5.0
        // The foot is 15 wide starting 5 left of x, so it is centred on the 5-wide bar.
        val item2 = DrawItemRect(MusRect(x - ww * 2 / 2, measInfo.h + topMargin.toDouble(), ww * 2 + 5.0, 5.0))
        item2.fill = loopColor
        prop.addToGroup(item2, group, listOf(keyword))
        drawArrow(ww)
    } else if (loopStyle == IScoreView.LoopStyle.MidArrow) {
        // 中间画箭头
        run {
            // The bar runs from -20 to h + 20. The top and bottom caps below are 15 wide and
            // centred on it.
            val item = DrawItemRect(MusRect(x, -topMargin.toDouble(), 5.0, measInfo.h + topMargin * 2.0))
            item.fill = loopColor
            prop.addToGroup(item, group, listOf(keyword))
        }
        val ww = 5.0
        // top
        run {
            val item = DrawItemRect(MusRect(x - ww * 2 / 2, -topMargin.toDouble(), ww * 2 + 5.0, 5.0))
            item.fill = loopColor
            prop.addToGroup(item, group, listOf(keyword))
        }
        // bottom
        run {
            val item = DrawItemRect(MusRect(x - ww * 2 / 2, measInfo.h + topMargin.toDouble(), ww * 2 + 5.0, 5.0))
            item.fill = loopColor
            prop.addToGroup(item, group, listOf(keyword))
        }
        // mid
        run {
            // The box height becomes 6 × lineH. With lineH 10, zoom ≈ 0.496, roundH = 60 and
            // roundW ≈ 31.2.
            val zoom = 6 * prop.lineH / roundBoxHeight
            val roundW = roundBoxWidth * zoom
            val roundH = roundBoxHeight * zoom
            // A's box ends at the bar's left edge and B's starts at its right edge. Both are
            // centred vertically in the measure.
            val rx = if (isA) x - roundW else x + ww
            val ry = (measInfo.h - roundH) / 2.0
            val item = DrawItemPaths(rx, ry, if (isA) roundBoxItemsA else roundBoxItemsB)
            item.fillColor = loopColor
            item.zoom = zoom
            prop.addToGroup(item, group, listOf(keyword))
            // The chevrons sit at the box's horizontal centre, one box-width below its top, and
            // are scaled so they span about half the box width.
            val item2 = DrawItemPaths(rx + roundW / 2.0, ry + roundW, arrowPathItems)
            item2.strokeWidth = 3.0
            item2.color = -1
            item2.zoom = (roundW / 2) / arrowPathSize
            item2.roundLineEnd = true
            prop.addToGroup(item2, group, listOf(keyword))
        }
    } else {
        // Any other style draws a plain 5-wide bar from -20 to h + 20 through drawRectInMeasure,
        // under the same keyword.
        drawRectInMeasure(measureIdx, MusRect(x, -topMargin.toDouble(), 5.0, measInfo.h + topMargin * 2.0), loopColor, keyword)
    }
}

/** 清除A-B */
fun MusScore.cleanLoop() {
    // Only the measure indices are reset. The note indices and fractions stay until the next set
    // call overwrites them, and updateLoopAB draws nothing without the indices.
    loopMeasureIdxA = null
    loopMeasureIdxB = null
    prop.clearItem("loopA")
    prop.clearItem("loopB")
    prop.clearItem("loopBgId")
}

/** 按小节和详细位置，设置A时间 */
fun MusScore.setLoopA(measureIdx: Int, nn: Int, mmPercent: Double?): Boolean {
    // Returns false for a measure past the end or for an unchanged A, and true after a redraw. If
    // the new point falls after B, the old B becomes A and the new point becomes B, dropping the
    // old A. For example, with B at measure 3 note 1, setting A to measure 3 note 4 swaps them.
    if (measureIdx >= prop.measureInfos.size) return false
    // A要在B前
    if (loopMeasureIdxB != null && loopNnB != null && (measureIdx > loopMeasureIdxB!!
                || measureIdx == loopMeasureIdxB && nn > loopNnB!!)
    ) {
        // A/B互换下
        loopMeasureIdxA = loopMeasureIdxB
        loopNnA = loopNnB
        loopMmPercentA = loopMmPercentB

        loopMeasureIdxB = measureIdx
        loopNnB = nn
        loopMmPercentB = mmPercent
        showLoopAB()
        return true
    }
    // A repeat of the current A, fraction included, skips the redraw.
    if (loopMeasureIdxA == measureIdx
        && loopNnA == nn
        && loopMmPercentA == mmPercent
    ) return false
    loopMeasureIdxA = measureIdx
    loopNnA = nn
    loopMmPercentA = mmPercent
    showLoopAB()
    return true
}

/** 按小节和详细位置，设置B时间 */
fun MusScore.setLoopB(measureIdx: Int, nn: Int, mmPercent: Double?): Boolean {
    // Mirror of setLoopA. A point before A turns the old A into B and the new point into A,
    // dropping the old B.
    if (measureIdx >= prop.measureInfos.size) return false
    // A要在B前
    if (loopMeasureIdxA != null && loopNnA != null && (measureIdx < loopMeasureIdxA!!
                || measureIdx == loopMeasureIdxA && nn < loopNnA!!)
    ) {
        // A/B互换下
        loopMeasureIdxB = loopMeasureIdxA
        loopNnB = loopNnA
        loopMmPercentB = loopMmPercentA

        loopMeasureIdxA = measureIdx
        loopNnA = nn
        loopMmPercentA = mmPercent
        showLoopAB()
        return true
    }
    if (loopMeasureIdxB == measureIdx
        && loopNnB == nn
        && loopMmPercentB == mmPercent
    ) return false
    loopMeasureIdxB = measureIdx
    loopNnB = nn
    loopMmPercentB = mmPercent
    showLoopAB()
    return true
}

/** 设置颜色样式 */
fun MusScore.setLoopParam(style: IScoreView.LoopStyle, bodyColor: Int, borderColor: Int, bodyMargin: Double?) {
    // These values are only stored. Nothing on screen changes until updateLoopAB runs again.
    loopBodyColor = bodyColor
    loopBorderColor = borderColor
    this.loopStyle = style
    this.bodyMargin = bodyMargin
}

/** 刷新A-B */
fun MusScore.updateLoopAB() {
    // Each marker is drawn on its own, so a lone A or a lone B still shows.
    if (loopMeasureIdxA != null) showLoopAB(loopMeasureIdxA!!, true)
    if (loopMeasureIdxB != null) showLoopAB(loopMeasureIdxB!!, false)

    // 画AB范围
    prop.clearItem("loopBgId")
    // The band needs both ends, including their note indices. If A's measure lies after B's, no
    // band is drawn.
    val mA = loopMeasureIdxA ?: return
    val nA = loopNnA ?: return
    val mB = loopMeasureIdxB ?: return
    val nB = loopNnB ?: return
    if (mA > mB) return
    var m = mA
    while (true) {
        // Walks every measure from mA to mB inclusive. A measure that is both A and B takes both
        // trims below.
        val measInfo = prop.measureInfos[m]
        var x = 0.0
        var w = measW(measInfo)
        if (m == mA) {
            // The band starts lineH before note nA, then 4 to the right. With offset 50 and lineH
            // 10, x = 44 and the band runs to the measure's right edge, or to B in B's measure.
            x = if (nA >= 0 && nA < measInfo.noteOffset.size)
                measInfo.noteOffset[nA] - prop.lineH else 0.0
            x += 4
            w = (measInfo.w - x).toDouble()
        }
        if (m == mB) {
            // B's edge is lineH past the midpoint of notes nB and nB+1. With offsets 100 and 140
            // and lineH 10 that is 130. With x = 44 from A in the same measure, w = 86.
            w = if (nB >= 0 && nB < measInfo.noteOffset.size - 1)
                (measInfo.noteOffset[nB] + measInfo.noteOffset[nB + 1]) / 2 + prop.lineH
            else
                measW(measInfo) - prop.lineH
            w -= x
        }
        // A measure without a group gets no band, but the walk goes on.
        val group = prop.drawItemKeywords[measGroupId(m)]?.first() as? DrawGroup
        if (group != null) {
            prop.addDirtyLine(group)
            val rect = DrawItemRect(MusRect(x, -prop.lineH, w, measInfo.h + prop.lineH * 2.0))
            rect.fill = loopBodyColor ?: Color.argb(55, 237, 167, 74)
            // Inserting at index 0 puts the band first in the group, ahead of the measure's other
            // items.
            prop.addToGroup(rect, group, listOf("loopBgId"), 0)
        }
        // The loop stops only at mB. Because mA ≤ mB, it always ends.
        if (m == mB) break
        m++
    }
}
