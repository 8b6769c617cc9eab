/*
 * Lays out a score's lines as drawable pages in three ways: one horizontal strip, one tall page,
 * or fixed-size pages placed side by side. Each layout mode first clears old pages and resets
 * pageSize, then sets prop.zoom from the viewport, builds prop.continues and adds lines to
 * DrawScorePage objects collected in drawPages. The strip mode merges all lines' staves into one
 * line and cuts it into measure groups that keep spanning items together. redraw repaints the
 * existing pages without computing a new layout.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.drawscore.DrawScorePage
import com.galnero.xmlscore.model.MusLine
import com.galnero.xmlscore.model.MusLineStaff
import com.galnero.xmlscore.model.MusRect
import kotlin.math.max
import app.logging.Logger

/**
 * Every layout mode calls this first, because setOnePageMode and setHPagesMode compute zoom from
 * the pageSize restored here.
 */
private fun MusScore.clearAll() {
    drawPages.clear()
    prop.clearAllItem()
    // 画谱页尺寸每次需要重置
    pageSize = prop.score.page.copy()
}

private fun MusScore.createPage(w: Double, h: Double): DrawScorePage {
    val page = DrawScorePage(prop, prop.score, w, h)
    // Pages sit side by side, so the page created when drawPages already holds two pages starts at
    // x = 2 * w.
    page.pos.x = drawPages.size * w
    // The parity is taken before the page is added, so the first page uses the first colour.
    page.bgColor = if (drawPages.size % 2 == 0) "faf0ea" else "#f0fdf0"  // 奇偶页背景不同色
    return page
}

// 返回最后一个未隐藏 staff 的 (staffY + height, 底部边距)
private fun MusScore.getLineHeight(lineStaves: List<MusLineStaff>): Pair<Double, Double> {
    // The walk runs from the last staff backwards, so the first visible staff found is the lowest
    // one.
    for ((a, staff) in lineStaves.withIndex().reversed()) {
        // The index passed to isHidden is the staff's position in the list.
        if (prop.isHidden(staff, a)) continue
        val h = staff.staffY + staff.height
        return Pair(h, staff.margins?.lastOrNull()?.bottom ?: 0.0)
    }
    // An empty list, or one where every staff is hidden, yields zero height and zero margin.
    return Pair(0.0, 0.0)
}

private fun rearrangeLineY(page: DrawScorePage, sumH: Double, y0: Double) {  // sumH: 所有行画谱高度和
    // The spare height is split into one gap more than the line count, covering above, between and
    // below. For example, h 1000, sumH 700 and 2 lines give 300 / 3 = 100.
    var dy = (page.pos.h - sumH) / (page.drawLines.size + 1) + y0  // 行间距
    if (dy < 0.0) dy = 0.0  // 不能为负值, 否则向上重叠
    // For h = 1000 the gap is capped at 100. Pages of height 320 or less keep the computed gap.
    if (page.pos.h > 320.0  // 太小的页不限制间距
        &&  // 页面较大时, 防止过大的行间距
        dy > page.pos.h / 10.0) dy =
        page.pos.h / 10.0

    // The first line starts one gap from the top, and each later line starts one gap below the
    // previous line's height.
    var y = dy
    page.drawLines.forEach {
        it.pos.y = y
        y += (it.pos.h + dy)
        it.extendX(dy)
    }
}

/**
 * setOnelineMode() 的辅助函数.
 * 将一整行按小节拆分为多段加入 curPage, 跨小节的内容不拆开.
 */
fun MusScore.divideOnelineMeasures(n: Int, newLine: MusLine, y: Double, curPage: DrawScorePage) {
    // x accumulates the segment widths so that the segments sit end to end.
    var x = newLine.x
    var end = 0
    // Each pass emits one segment covering measures start up to but not including end.
    while (end < n) {
        val start = end
        var maxEnd = start   // 跨小节的 dirs, slur 等不能拆分开
        // Every measure reached can raise maxEnd, so chains of overlapping spans merge into one
        // segment.
        while (end < n && end <= maxEnd) {
            for (b in prop.score.parts.indices) {
                val info = prop.score.parts[b].measures[end]
                // ends.m2 is the index of the measure where a spanning item stops.
                if (info.ends != null && maxEnd < info.ends!!.m2) maxEnd = info.ends!!.m2
                // The next measure is examined only when it is not already merged and exists in
                // this part.
                if (maxEnd < end + 1 && end < prop.score.parts[b].measures.size - 1) {
                    val m = prop.score.parts[b].measures[end + 1]
                    for (dir in m.dirs ?: listOf()) {
                        if (dir.text == null) continue
                        // 下一小节的文字向左伸入本小节
                        if (dir.param.x < 0.0 || dir.param.textAnchor == "middle" && dir.param.x < dir.text!!.length * prop.lineH) {
                            if (maxEnd < end + 1) maxEnd = end + 1
                        }
                    }
                }

                // 本小节的文字超出小节宽度
                for (dir in info.dirs ?: listOf()) {
                    if (dir.text == null) continue
                    // Text width is estimated as character count times lineH, halved for centred
                    // text. With lineH 10, a 5-character left-anchored text at x 60 in a 100-wide
                    // measure reaches 110 and joins the next measure.
                    if (dir.param.textAnchor != "middle" && dir.param.x + dir.text!!.length * prop.lineH > info.w
                        || dir.param.textAnchor == "middle" && dir.param.x + dir.text!!.length * prop.lineH / 2 > info.w || dir.param.textAnchor == "end" && dir.param.x + prop.lineH > info.w
                    ) {
                        if (maxEnd < end + 1) maxEnd = end + 1
                        break
                    }
                }
                for (pdir in info.pdirs ?: listOf()) {
                    pdir.m2?.let { if (maxEnd < it) maxEnd = it }
                }
                for (note in info.notes) {
                    for (elem in note.elems ?: listOf()) {
                        for (p in elem.pairs ?: listOf()) {
                            p.m2?.let { if (maxEnd < it) maxEnd = it }
                        }
                    }
                }
                // 下一小节开头有升降记号时, 不在此处拆开
                if (prop.uniformOneLine &&
                    end < prop.score.parts[b].measures.size - 1
                ) {
                    for (nb in prop.score.parts[b].measures[end + 1].notes) {
                        // Only notes at tick 0 that carry an accidental or a set x keep the next
                        // measure attached.
                        if (nb.tick == 0 && nb.elems?.any { e -> e.acc != null || e.x != null } == true) {
                            if (maxEnd < end + 1) maxEnd = end + 1
                            break
                        }
                    }
                }
            }
            end++
        }
        // This clamp keeps the segment inside the measure list even when a span points past the
        // end.
        if (maxEnd > prop.measureInfos.size - 1) maxEnd = prop.measureInfos.size - 1
        // If a slur starting in measure 3 ends in 5, the segment covers 3 to 5 and the next one
        // starts at 6.
        end = maxEnd + 1

        val line = newLine.copy(
            x = x,
            m1 = start,
            m2 = end
        )
        line.y = y
        // The width is the sum of the widths of the measures in the segment.
        line.w = 0.0
        for (i in start until end) {
            line.w += prop.measureInfos[i].w
        }
        line.topMargin = newLine.topMargin
        line.bottomMargin = newLine.bottomMargin
        x += line.w
        prop.measureInfos[start].x = 0.0

        curPage.addScoreLine(line, start, line.x, line.y, line.w, drawPages.size - 1)
    }

}

/**
 * 一行模式: 所有小节排成一行, 按 h0 缩放.
 */
fun MusScore.setOnelineMode(
    w0: Double,
    h0: Double,
    splitNum: Int?,
    endX: Int?
) {
    clearAll()

    val showTitle = prop.scoreSettings.isShowTitle
    val lines = prop.score.lines
    val line = lines.firstOrNull() ?: return
    val lineStaves = line.lineStaves
    val staves = ArrayList<MusLineStaff>()  // 合并所有行中各 staff 的高度
    lineStaves.forEach {
        staves.add(it.copy())
        staves.last().staffY = 0.0
        staves.last().height = it.height
        staves.last().distances = staves.last().distances.toMutableList()  // 注意复制 distance 的数组值, 否则引用不变
        staves.last().trackId = it.trackId
    }

    // 规整各 staff 的高度和 staffY
    for (it in lines) {
        // Hidden staves still advance a, so a stays aligned with the indexes in staves.
        var a = 0
        var y0 = 0.0   // staffY 并不是紧密排列
        for (element in it.lineStaves) {  // 索引 a 跟 staves 的一样
            if (prop.isHidden(element, a)) {
                a++
                continue
            }
            val staff = staves[a]
            // Each merged staff takes the largest height and the largest staffY seen across all
            // lines, so no line's staves overlap.
            if (element.height > staff.height) staff.height = element.height
            if (a > 0) y0 += (element.margins?.firstOrNull()?.top ?: 0.0)
            if (staff.staffY < y0) {
                staff.staffY = y0
            }
            y0 += element.height + (element.margins?.lastOrNull()?.bottom ?: 0.0)
            a++
        }
    }

    // 一行画谱的宽度, 不计调号宽度
    val measureCount = prop.measureInfos.size
    var lineW = 0.0
    // The key-signature width keyw is subtracted for every measure that has one.
    for (m in 0 until measureCount) {
        prop.measureInfos[m].keyw?.let {
            lineW -= it
        }
        val measure = prop.measureInfos[m].w
        lineW += measure
    }
    if (prop.jianpu) {  // 去掉末尾没有可见音符的小节
        for (m in measureCount - 1 downTo 0) {
            // The scan stops at the last measure with a visible note in any part. Only trailing
            // measures with no visible notes are removed from the width.
            if (prop.score.parts.any { it.measures[m].notes.any { !it.hide } }) {
                break
            }
            lineW -= prop.measureInfos[m].w
        }
    }
    val totalH = getLineHeight(staves).first

    val newLine = line.copy(
        x = if (showTitle) 768.0 else 200.0,  // 临时值
        w = lineW,
        h = totalH,
        m2 = lines.last().m2,
        lineStaves = staves
    )

    newLine.setMargin(prop.score.parts, prop.lineH, prop.scoreSettings.isShowMetronome)

    var page0H = newLine.totalHeight

    // The larger of the two margins is used on both sides, so the line sits centred vertically.
    var y0 = max(newLine.topMargin, newLine.bottomMargin)
    if (staves.size == 1 && staves[0].staves <= 2) {  // 只有一个五线谱时, 预留更多上下空间
        // For example, w0 1000 and h0 500 give y1 = 70.
        val y1 = 140 * h0 / w0
        if (y0 < y1) y0 = y1
    }
    val lineY = y0 - newLine.topMargin
    val bottomY = y0 - newLine.bottomMargin
    newLine.y = lineY

    prop.score.page.x = 0.0
    page0H += bottomY + lineY

    // The zoom fits the padded height into h0. For example, h0 500 and page0H 250 give zoom 2.
    prop.zoom = h0 / page0H
    if (prop.zoom * lineW < 0.7 * w0) {  // 小节特别少的时候
        // With w0 1000, zoom 2 and lineW 200, the check 400 < 700 holds, so x = (500 - 200) / 2 =
        // 150.
        newLine.x = (w0 / prop.zoom - lineW) / 2  // 移动至居中
        Logger.getInstance().i("xmlscore", "set oneline center: ${newLine.x} = ($w0/${prop.zoom}-$lineW)/2")
    } else {
        // splitNum is a screen offset with a floor of 40, converted to score units by dividing by
        // zoom.
        val x0 = splitNum?.toDouble() ?: 40.0
        newLine.x = if (showTitle) 20 * 192.0
        else (if (x0 < 40.0) 40.0 else x0) / prop.zoom
    }
    if (endX != null) {
        // endX moves the line right only when it lands further right than the x already chosen.
        val tmpx = (endX - (splitNum ?: 0)) / prop.zoom
        if (tmpx > newLine.x) {
            newLine.x = tmpx
        }
    }

    pageSize = MusRect()
    // The page width leaves 0.9 of the screen width, in score units, as trailing space after the
    // line.
    pageSize.w = lineW + prop.score.page.x + newLine.x + w0 * 0.9 / prop.zoom
    pageSize.h = h0 / prop.zoom

    prop.continues = ScoreContinuePairs(prop, listOf(newLine))
    val curPage = createPage(pageSize.w, pageSize.h)
    curPage.lineNum = 1
    if (showTitle) curPage.addTitleLine(
        prop.score.title,
        newLine.x * 0.8,
        page0H
    )
    drawPages.add(curPage)
    // 首行前额外的空白段
    val onLine2 = newLine.copy(x = newLine.x - 200, w = 200.0, m1 = 0, m2 = 0)
    onLine2.y = lineY
    onLine2.topMargin = newLine.topMargin
    onLine2.bottomMargin = newLine.bottomMargin
    curPage.addScoreLine(onLine2, -1, onLine2.x, onLine2.y, onLine2.w, drawPages.size - 1)

    divideOnelineMeasures(measureCount, newLine, lineY, curPage)
}

/**
 * 单页模式: 所有行竖排在一页中, 页高按内容计算.
 */
fun MusScore.setOnePageMode(w0: Double, h0: Double) {
    clearAll()

    val showTitle = prop.scoreSettings.isShowTitle
    // The zoom fits the page width to w0.
    prop.zoom = w0 / pageSize.w

    prop.continues = ScoreContinuePairs(prop, prop.score.lines)

    val curPage = createPage(pageSize.w, 1000.0)  // 高度先用一个大值, 最后按内容设置
    // y0 是乐谱的起始位置
    var y0 = if (showTitle)
        curPage.titleHeight(prop.score.title)
    else 5 * prop.lineH
    Logger.getInstance().i("xmlscore", "isShowTitle = $showTitle")
    if (showTitle) curPage.addTitleLine(
        prop.score.title, pageSize.w, y0
    )
    drawPages.add(curPage)

    // 每行额外留出的高度, 有评分结果时再多留 3 行
    var sumExtX = 2 * prop.normalLineH
    if (noteResults != null) sumExtX += 3 * prop.normalLineH
    // Each line is placed at the running y0 and spans the full page width.
    prop.score.lines.forEachIndexed { a, it ->
        curPage.addScoreLine(it, a, 0.0, y0, curPage.pos.w, drawPages.size - 1)
        val rect = getLineHeight(it.lineStaves)
        // y0 advances by the bottom of the lowest visible staff plus both margins plus the extra
        // space.
        y0 += (rect.first + it.topMargin + it.bottomMargin + sumExtX)
        val scoreLine = curPage.drawLines.last()
        scoreLine.extendX(sumExtX)
        // 数谱行, 第一句上方要额外留空间打和弦.
        if (scoreLine.prop.jianpu && a == 0) {
            scoreLine.extendTop(scoreLine.prop.lineH * 5)
        }
        val haveStaffRect = scoreLine.prop.showTrackIndexes?.isNotEmpty() == true
        // Extra bottom space is added only when track indexes are shown and the lowest staff's
        // bottom margin exceeds the line's own.
        if (haveStaffRect && rect.second > it.bottomMargin) {
            y0 += rect.second
            scoreLine.extendBottom += rect.second
        }
    }

    // 页高度: 内容高度加上 0.85 倍的屏幕高度
    curPage.pos.h = y0 + 0.85 * h0 / prop.zoom
}

/**
 * 多页模式: 页面按 score.page 的大小横向并排, 整页高度适合屏幕; 各行依次排入页中, 放不下时换页.
 */
fun MusScore.setHPagesMode(h0: Double) {
    clearAll()

    val showTitle = prop.scoreSettings.isShowTitle
    // The zoom fits the page height to h0.
    prop.zoom = h0 / pageSize.h

    prop.continues = ScoreContinuePairs(prop, prop.score.lines)

    var curPage = createPage(pageSize.w, pageSize.h)
    drawPages.add(curPage)
    // 本页各行高度和, 标题在第一页
    var sumH = 0.0
    if (showTitle) {
        sumH = curPage.titleHeight(prop.score.title)
        curPage.addTitleLine(prop.score.title, pageSize.w, sumH)
    }
    var lines = 0
    prop.score.lines.forEachIndexed { a, it ->
        val lineH = getLineHeight(it.lineStaves).first + it.topMargin + it.bottomMargin
        // 每页至少放一行
        if (lines > 0 && sumH + lineH > pageSize.h) {
            // A full page is respaced before the next one starts. The y values passed to
            // addScoreLine are replaced here.
            rearrangeLineY(curPage, sumH, 0.0)
            curPage = createPage(pageSize.w, pageSize.h)
            drawPages.add(curPage)
            sumH = 0.0
            lines = 0
        }
        curPage.addScoreLine(it, a, 0.0, sumH, curPage.pos.w, drawPages.size - 1)
        sumH += lineH
        lines++
    }
    // The last page is respaced as well, even if it holds a single line.
    rearrangeLineY(curPage, sumH, 0.0)
}

/**
 * Items are cleared, then each existing page is repainted and marked dirty under its page index.
 * No layout is recomputed.
 */
fun MusScore.redraw() {
    prop.clearAllItem()
    drawPages.forEachIndexed { i, page ->
        page.redraw()
        prop.addDirtyLine(page, i)
    }
}
