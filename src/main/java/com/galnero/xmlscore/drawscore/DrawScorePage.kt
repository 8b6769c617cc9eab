/*
 * Builds one page as an ordered list of drawable blocks: score lines, text lines and titles. Each
 * block is built with the page's size and drawn as it is added. pos holds the page rectangle in
 * unscaled units, and the edge getters turn it into pixels through prop.zoom. redraw() walks the
 * blocks in order and rebuilds the titles and score lines.
 */
package com.galnero.xmlscore.drawscore

import com.galnero.xmlscore.model.MusLine
import com.galnero.xmlscore.model.MusRect
import com.galnero.xmlscore.model.MusScoreData
import com.galnero.xmlscore.model.MusScorePage
import com.galnero.xmlscore.model.MusTitle
import com.galnero.xmlscore.music.ScoreProp

class DrawScorePage(
    var prop: ScoreProp,
    var score: MusScoreData,
    width: Double,
    height: Double,
) {
    var imgPage: MusScorePage? = null

    var lineStart = 0
    var lineNum = 0
    var drawLines: MutableList<DrawScoreBase> = ArrayList()

    var pos = MusRect()

    var bgColor: String? = null

    init {
        pos.w = width
        pos.h = height
    }

    /**
     * 添加一行乐谱并绘制, 返回行高
     * lineIndex: 行序号
     * x, y: 行位置
     */
    fun addScoreLine(
        musLine: MusLine, lineIndex: Int, x: Double,
        y: Double, width: Double, pageNum: Int
    ): Double {
        // The number of blocks already on the page becomes the new line's lineNum, so text and
        // title blocks count too.
        val scoreLine = DrawScoreLine(
            prop, score, musLine, lineIndex,
            width, pos.h, pageNum, drawLines.size
        )
        drawLines.add(scoreLine)
        // ---- 绘制
        scoreLine.pos.x = x
        // The position is set before drawing, and the returned height is the pos.h that
        // drawScoreLine() computes.
        scoreLine.pos.y = y
        scoreLine.drawScoreLine()
        return scoreLine.pos.h
    }

    fun addTextLine(text: String, x: Double, y: Double, fill: Int, fontSize: Double, align: DrawItemText.Align? = null) {
        val scoreText = DrawScoreText(prop, pos.w, pos.h)
        scoreText.drawText(text, x, y, fill, fontSize, align)
        drawLines.add(scoreText)
    }

    fun addTitleLine(title: MusTitle, width: Double? = null, height: Double? = null) {
        // A title whose title text is null adds no block.
        if (title.title == null) return
        val scoreTitle = DrawScoreTitle(prop, title,
            width ?: pos.w, height ?: pos.h
        )
        drawLines.add(scoreTitle)
        scoreTitle.drawTitle()
    }

    fun titleHeight(title: MusTitle): Double {
        // The title positions are computed for the page width before the preferred height is read.
        title.calcTitlePoses(prop, pos.w)
        return title.titlePerferHeight
    }

    fun top(): Int {
        return (pos.y * prop.zoom).toInt()
    }

    fun left(): Int {
        return (pos.x * prop.zoom).toInt()
    }

    fun width(): Int {
        return (pos.w * prop.zoom).toInt()
    }

    fun height(): Int {
        return (pos.h * prop.zoom).toInt()
    }

    fun right(): Int {
        return ((pos.x + pos.w) * prop.zoom).toInt()
    }

    fun bottom(): Int {
        return ((pos.y + pos.h) * prop.zoom).toInt()
    }

    fun redraw() {
        drawLines.forEach {
            // Each group that is drawn again is cleared first, so items are not added twice.
            if (it !is DrawScoreText) it.drawGroup.clear()
            // Text blocks are neither cleared nor redrawn, so they keep their items.
            when (it) {
                is DrawScoreTitle -> it.drawTitle()
                is DrawScoreLine -> it.drawScoreLine()
                else -> {}
            }
        }
    }

}
