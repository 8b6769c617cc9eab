/*
 * Lays out one line of a score as nested draw groups inside the base group. drawScoreLine() first
 * adds a hidden background rectangle group for each measure. It then adds one offset group per
 * visible staff, stacked downward by the staves' distances, and draws a left bar line when there
 * are several staves. Finally it stores the line height in pos.h and the staff area in
 * fiveLinePos. It resets baseY and the root group's Y at the start, so it can run again after the
 * group is cleared.
 */
package com.galnero.xmlscore.drawscore

import com.galnero.xmlscore.model.MusLine
import com.galnero.xmlscore.model.MusLineStaff
import com.galnero.xmlscore.model.MusRect
import com.galnero.xmlscore.model.MusScoreData
import com.galnero.xmlscore.music.ScoreProp
import com.galnero.xmlscore.music.measBgGroupId
import com.galnero.xmlscore.music.measRectId
import com.galnero.xmlscore.util.Color

/**
 * 乐谱中一行的绘制
 */
class DrawScoreLine(
    prop: ScoreProp,
    var score: MusScoreData,
    var musLine: MusLine,
    var lineIndex: Int,
    width: Double,
    height: Double,
    pageNum: Int,
    lineNum: Int,
) : DrawScoreBase(prop, width, height, pageNum, lineNum) {
    var fiveLinePos = MusRect()

    var baseY = 40.0    // startY

    init {
        pos.w = width
        pos.h = height
    }

    private fun debugDrawStaffMargin(g: DrawGroup, staff: MusLineStaff) {
        // 上
        val top = staff.margins?.firstOrNull()?.top ?: prop.lineH / 2
        val margin = DrawItemRect(
            MusRect(
                musLine.x,
                -top,
                musLine.w / 3,
                top
            )
        ).apply { fill = Color.argb(38, 230, 100, 0) }
        addToGroup(margin, g)
        // 下
        val bottom = staff.margins?.lastOrNull()?.bottom ?: prop.lineH / 2
        val h = staff.height
        val margin2 = DrawItemRect(
            MusRect(
                musLine.x,
                h,
                musLine.w / 2,
                bottom
            )
        ).apply { fill = Color.argb(38, 0, 100, 230) }
        addToGroup(margin2, g)
    }

    /**
     * draw背景
     */
    private fun drawMeasureBackground(g: DrawGroup, musLineMusLineX: Double) {
        var x = musLineMusLineX
        for (i in musLine.m1 until musLine.m2) {
            // 小节坐标组
            val measG = DrawGroup(x, 0.0, "measBg_$i")
            val measureInfo = prop.measureInfos[i]
            // Measure groups are placed end to end: each advances x by the measure width minus its
            // keyw, or by the full width when keyw is null; for example w 120.0 and keyw 15.0
            // advance x by 105.0.
            x += measureInfo.w - (measureInfo.keyw ?: 0.0)

            addToGroup(measG, g, listOf(measBgGroupId(i)))
            val lineMeasRect = DrawItemRect(MusRect())
                .apply {
                    fill = Color.argb(38, 0, 255, 230)
                    // The rectangle starts empty and invisible, and is tagged with the measure's
                    // rect id.
                    visible = false
                }
            addToGroup(
                lineMeasRect, measG,
                listOf(measRectId(i))
            )
        }
    }

    /**
     * 此方法是每一行进行绘制
     */
    fun drawScoreLine() {
        drawGroup.baseY = 0.0
        val lineG = drawGroup
        baseY = 0.0
        // In one-line mode the line starts at 0; otherwise it starts at the line's x plus the page
        // x.
        val lineStartX = if (prop.oneLine) 0.0 else musLine.x + score.page.x

        drawMeasureBackground(lineG, lineStartX)

        var isFirst = true
        var distance = 0.0
        musLine.lineStaves.forEachIndexed { staffIdx, staff ->
            // 隐藏分音轨
            if (prop.isHidden(staff, staffIdx)) return@forEachIndexed

            baseY = staff.staffY
            val g = DrawGroup(lineStartX, baseY, "lineStaff_$staffIdx")
            addToGroup(g, lineG)
            drawLineStaff(g, staff, staffIdx, isFirst)
            // 到下一个可见分音轨的间距
            if (staffIdx < musLine.lineStaves.size - 1) {
                // The gap after a staff is the first distance of the next visible staff, skipping
                // hidden ones; if all later staves are hidden, the next staff's value stays.
                distance = musLine.lineStaves[staffIdx + 1].distances.firstOrNull() ?: 0.0
                for (next in staffIdx + 1 until musLine.lineStaves.size) {
                    val nextStaff = musLine.lineStaves[next]
                    if (!prop.isHidden(nextStaff, next)) {
                        distance = nextStaff.distances.firstOrNull() ?: 0.0
                        break
                    }
                }
            } else {
                // The last staff uses its own final distance; last() throws if that list is empty.
                distance = staff.distances.last()
            }
            baseY += distance
            isFirst = false
        }
        // Removing the last added gap leaves baseY equal to the staffY of the last visible staff,
        // or 0.0 when every staff is hidden.
        baseY -= distance
        // 多个 lineStaves 或 多个 staves 时, 绘制左侧竖线
        if (!prop.oneLine && (musLine.lineStaves.size > 1
                    || (musLine.lineStaves.firstOrNull()?.staves ?: 1) > 1)
            && baseY > 40.0
        ) {
            addToGroup(
                DrawItemLine(lineStartX, 0.0, lineStartX, baseY),
                lineG
            )
        }
        // ---- 调整 staff top
        val topA = musLine.topMargin
        val bottomA = musLine.bottomMargin
        // 上
        if (lineG.baseY < topA) {
            // The root group is pushed down to at least the line's top margin.
            lineG.baseY = topA
        }
        pos.h = baseY + topA + bottomA
        // fiveLine 坐标
        fiveLinePos.x = lineStartX
        fiveLinePos.y = lineG.baseY
        fiveLinePos.w = musLine.w
        fiveLinePos.h = baseY
    }

}
