/*
 * Draws the marking over a tuplet group and then its italic number. The marking is a bracket with
 * a gap for the number or, when iscurve is set, an arc broken at its middle. For brackets, the
 * ends are placed from pair.y1 and pair.y2, in tenths of a lineH relative to y. The gap's ends are
 * found on the sloped line between those ends, and the text position is worked out from the
 * bracket midpoint.
 */
package com.galnero.xmlscore.drawscore.drawnote

import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemLine
import com.galnero.xmlscore.drawscore.DrawItemPaths
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScoreBase
import com.galnero.xmlscore.drawscore.PathItem
import com.galnero.xmlscore.model.NotePair

/**
 * 绘制连音符及六连音符等的括号. 其开始和结束音符的上方位置记录在pair中
 * @param group   将绘制的路径添加到 group 组内
 * @param pair    需要画括号的两个音符
 * @param y       base Y position
 * @param iscurve 区别 tuplet
 */
fun DrawScoreBase.drawTuplet(group: DrawGroup, pair: NotePair, y: Double, iscurve: Boolean) {
    // flag is the length and direction of the bracket's end ticks.
    val flag = if (pair.up) 4 else -4    // 线高
    var x1: Double = pair.x1
    var x2: Double = pair.x2 + 8
    var y1: Double = (if (iscurve) y - prop.lineH else pair.y1 * 0.1 * prop.lineH - flag + y)
    var y2: Double = (if (iscurve) y - prop.lineH else pair.y2 * 0.1 * prop.lineH - flag + y)
    val staff2 = pair.staff2

    // Cross-staff brackets shift only when staff2 is 1 with a down bracket, or -1 with an up one.
    if (!iscurve && staffOffset.size > 1 && pair.bracket == true) {
        if (staff2 != null && staff2 == 1 && !pair.up) {
            y1 += staffOffset[1] * staff2
            y2 += staffOffset[1] * staff2
        } else if (staff2 != null && staff2 == -1 && pair.up) {
            y1 += staffOffset[1] * staff2
            y2 += staffOffset[1] * staff2
        }
    }

    val rate = (y2 - y1) / (x2 - x1) // 括号斜率
    // ssy is half the gap left for the number, wider for values above 9. Example: x1 100 and
    // pair.x2 192 give x2 200 and m_x 150, so value 3 leaves a gap from 144 to 156 whose y values
    // follow rate.
    val ssy = if (pair.value != null && pair.value!! > 9) 10 else 6// 括号文字宽
    val m_x = (x1 + x2) / 2
    var m_y = (y1 + y2) / 2
    var s1_x = m_x - ssy
    var s2_x = m_x + ssy
    var s1_y: Double = 0.0
    var s2_y: Double = 0.0

    s1_y = y1 + (s1_x - x1) * rate
    s2_y = y1 + (s2_x - x1) * rate

    if (iscurve) {
        m_y -= prop.lineH * 2
    }
    var textY: Double
    // The text sits just below the bracket midpoint. Without a bracket it moves left, and down
    // groups on another staff also move down by the staff offset plus 5.
    if (pair.bracket == true) {
        textY = m_y + (if (pair.up) 4 else 6)
    } else {
        s1_x = m_x - ssy * 0.9
        textY = m_y + 4 +
                if (!pair.up && staff2 != null && staffOffset.size > 1) staff2 * staffOffset[1] + 5 else 0.0
    }

    if (iscurve) {    // 绘制圆滑线
        // The arc height is 15% of the span. The arc reaches x2 and breaks for 1 lineH on either
        // side of m_x.
        val bar = (x2 - x1) * 0.15 // 圆滑线高度
        val wrap = bar * 1.2f   // 圆滑线拐弯帧数
        val bend = bar / 3f     // 圆滑线弯度

        val msco = mutableListOf<PathItem>().apply {
            add(PathItem(PathItem.Type.M, listOf(x1, y)))
            add(PathItem(PathItem.Type.C, listOf(x1 + bend, y - bar, x1 + wrap, y - bar)))
            add(PathItem(PathItem.Type.L, listOf(m_x - prop.lineH, y - bar)))
            add(PathItem(PathItem.Type.M, listOf(m_x + prop.lineH, y - bar)))
            add(PathItem(PathItem.Type.L, listOf(x2 - wrap, y - bar)))
            add(PathItem(PathItem.Type.C, listOf(x2 - bend, y - bar, x2, y)))
        }
        val draw = DrawItemPaths(0.0, 0.0, msco)
        draw.strokeWidth = if (prop.lineH < 1) 1.0 else prop.lineH * 0.1
        prop.addToGroup(draw, group)
        // 文字放在圆滑线中间的缺口处
        textY = y - bar + prop.lineH * 0.5
    } else if (pair.bracket == true) {  // 绘制六连音等括号
        // Draws the start tick, the part up to the gap, the part after the gap, and the end tick.
        addToGroup(DrawItemLine(x1, y1, x1, y1 + flag), group)
        addToGroup(DrawItemLine(x1, y1, s1_x, s1_y), group)
        addToGroup(DrawItemLine(s2_x, s2_y, x2, y2), group)
        addToGroup(DrawItemLine(x2, y2, x2, y2 + flag), group)
    }

    // 绘制文字
    if (pair.value != null) {
        val dt = DrawItemText(pair.value.toString(), s1_x, textY, prop.lineH * 1.5)
        dt.italic = true
        addToGroup(dt, group)
    }
}
