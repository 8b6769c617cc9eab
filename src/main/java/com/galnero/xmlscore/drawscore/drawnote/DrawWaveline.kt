/*
 * Draws wavy lines as rows of a repeated wave glyph placed at fixed steps, inside their own
 * "waveline" subgroup tagged "grace". Vertical, horizontal and slanted lines are handled
 * separately; on slanted lines each glyph is rotated to the line's angle. Two wrappers take
 * positions from a NotePair. One draws wave lines; the other draws slides as a plain or dashed
 * line with optional text.
 */
package com.galnero.xmlscore.drawscore.drawnote

import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemLine
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScoreBase
import com.galnero.xmlscore.model.LineType
import com.galnero.xmlscore.model.NotePair
import com.galnero.xmlscore.music.MusGlyphs
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin

/**
 * 绘制波浪线(颤音和装饰音)
 * @param noteGroup  将绘制的路径添加到 group 组内
 * @param x1,y1,x2,y2 起始点位置
 */
fun DrawScoreBase.drawWaveLine(
    noteGroup: DrawGroup, x1: Double, x2: Double, y1: Double, y2: Double,
    ey: Double, color: Int? = null, font: Double? = null,
) {
    val fsize = if (font != null) font else if (prop.jianpu) prop.lineH * 1.3 else prop.lineH * 2
    var x1 = x1
    var y1 = y1
    var y2 = y2
    // The glyph step is 0.55 of the font size, which defaults to 1.3 lineH for jianpu and 2 lineH
    // otherwise.
    val incre: Double = fsize * 0.55         // 波浪线各符号间隔
    run {
        var i = 0
        y1 += ey
        y2 += ey


        val group = DrawGroup(0.0, 0.0, "waveline")
        addToGroup(group, noteGroup, listOf("grace"))

        if (x1 == x2) {        // 绘制矩形内垂直波浪线
            val distance = abs(y1 - y2)
            // The <= draws floor(distance / incre) + 1 glyphs, so a zero-length line still gets
            // one.
            while (i <= (distance / incre).toInt()) {
                val dt = DrawItemText(MusGlyphs.ART_WAVE_Ver.code, x1, y1)
                dt.color = color
                dt.fontSize = fsize
                addToGroup(dt, group)
                y1 += incre
                i++
            }
        } else if (y1 == y2) {
            val distance = abs(x1 - x2) // 绘制矩形内水平波浪线
            while (i <= (distance / incre).toInt()) {
                val dt = DrawItemText(MusGlyphs.ART_WaveHor.code, x1, y1)
                dt.color = color
                dt.fontSize = fsize
                addToGroup(dt, group)
                x1 += incre
                i++
            }
        } else {            // 绘制倾斜线
            val sk = atan((y2 - y1) / (x2 - x1)) // 斜线与x轴的夹角
            val incrx = cos(sk) * incre * 1.0     // 斜线x增量
            val incry = sin(sk) * incre * 1.0     // 斜线y增量
            val distance = x2 - x1 // 斜线水平直线长度
            // Glyphs step along the line, and the count is floor(length / incre). Example: from
            // (0,0) to (30,40) with fsize 20, sk is 0.927 rad, length is 50 and incre is 11. That
            // gives 4 glyphs spaced 6.6 in x and 8.8 in y, each turned about 53.1 degrees.
            while (i < (distance / cos(sk) / incre).toInt()) {
                val dt = DrawItemText(MusGlyphs.ART_WaveHor.code, x1, y1)
                dt.color = color
                dt.fontSize = fsize
                dt.rotate = 180 * sk / 3.1415926
                addToGroup(dt, group)
                x1 += incrx
                y1 += incry
                i++
            }

        }
    }
}

fun DrawScoreBase.drawWaveLine(noteGroup: DrawGroup, pair: NotePair, y: Double) {
    val x2 = pair.contx ?: pair.x2
    // conty replaces the computed end. Otherwise a cross-staff end moves by the last staffOffset
    // times staff2, and y is passed as the shared ey offset.
    val y2 = pair.conty ?: (pair.y2 + if (pair.staff2 != null) staffOffset[staffOffset.size - 1] * pair.staff2!! else 0.0)
    drawWaveLine(noteGroup, pair.x1, x2, pair.y1, y2, y)
}

fun DrawScoreBase.drawSlide(noteGroup: DrawGroup, pair: NotePair, y: Double) {
    // The label is drawn 10 units above the slide's start.
    if (pair.text != null) addToGroup(DrawItemText(pair.text!!, pair.x1, y + pair.y1 - 10), noteGroup)
    val y2: Double = pair.y2 + (if (pair.staff2 == null) 0.0 else staffOffset[staffOffset.size - 1] * pair.staff2!!)
    val line = DrawItemLine(pair.x1, y + pair.y1, pair.x2, y + y2)
    if (pair.lineType == LineType.dashed) line.dashed = true
    addToGroup(line, noteGroup)
}
