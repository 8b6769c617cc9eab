/*
 * Holds one drawable block of a score: a root DrawGroup tagged with page and line numbers, a
 * rectangle in unscaled units, and extra space above and below it. Items reach their groups
 * through prop.addToGroup, with optional track ids. draw() renders the root group with extendTop
 * as its Y offset. The pixel getters scale pos by prop.zoom, so top() and height() grow by the
 * extensions.
 */
package com.galnero.xmlscore.drawscore

import com.galnero.xmlscore.model.MusRect
import com.galnero.xmlscore.music.ScoreProp
import com.galnero.xmlscore.music.trackIds
import app.logging.ScoreRenderer

open class DrawScoreBase(
    var prop: ScoreProp,
    width: Double,
    height: Double,
    pageNum: Int = -1,
    lineNum: Int = -1,
) {
    var pos = MusRect(0.0, 0.0, width, height)
    val drawGroup = DrawGroup(0.0, 0.0, "base").apply {
        this.pageNum = pageNum
        this.lineNum = lineNum
    }
    var staffOffset: DoubleArray = doubleArrayOf(0.0)
    // 这里记录上下延展, 调用 draw() / height() 时加入
    var extendTop = 0.0
    var extendBottom = 0.0

    fun addItem(group: DrawGroup, item: DrawItem, subPlayID: Int? = null) {
        // A sub-play id is turned into track ids only when one is given; otherwise null is passed
        // on.
        prop.addToGroup(item, group, if (subPlayID != null) trackIds(subPlayID) else null)
    }

    /**
     * The same, called on the item.
     */
    @JvmName("addItemToGroup")
    fun DrawItem.addToGroup(toGroup: DrawGroup, ids: List<String>? = null) = prop.addToGroup(this, toGroup, ids)

    /**
     * 子组件为 item 或 子group的普通添加, 可选 subPlayId
     */
    fun addToGroup(item: DrawItem, toGroup: DrawGroup, subPlayId: List<String>? = null) {
        prop.addToGroup(item, toGroup, subPlayId)
    }

    fun draw(canvas: ScoreRenderer) {
        drawGroup.draw(
            canvas, DrawParam(0.0, extendTop,
                null, prop.zoom,
                if (this is DrawScoreLine) musLine.xUnit else 1.0,
                prop.lineH
            ))
    }

    fun extendTop(top: Double) {
        extendTop = top
    }

    fun extendX(spaceHeight: Double) {
        // Splits the given space 60/40: for 20.0, extendTop becomes 12.0 and extendBottom 8.0.
        extendTop = spaceHeight * 0.6
        extendBottom = spaceHeight * 0.4
    }

    fun left(): Int {
        return (pos.x * prop.zoom).toInt()
    }

    fun top(): Int {
        return ((pos.y - extendTop) * prop.zoom).toInt()
    }

    fun width(): Int {
        return (pos.w * prop.zoom).toInt()
    }

    fun height(): Int {
        return ((pos.h + extendTop + extendBottom) * prop.zoom)
            .toInt()
    }
}
