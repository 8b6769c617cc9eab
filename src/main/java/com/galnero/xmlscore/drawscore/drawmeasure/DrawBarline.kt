package com.galnero.xmlscore.drawscore.drawmeasure

import app.logging.Logger
import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemLine
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScoreLine
import com.galnero.xmlscore.model.BarlineType
import com.galnero.xmlscore.model.MeasureBar
import com.galnero.xmlscore.music.MusGlyphs
import kotlin.math.min
import kotlin.math.round

private const val TAG = "xmlScore.drawBarline"
/*
 * @staffCount : bar height.
 */
fun DrawScoreLine.drawBarline(
    group: DrawGroup,
    bar: MeasureBar?,
    x: Double,
    y1: Double,
    staffCount: Int,
    layer: Int
) {
    // A None barline also suppresses the repeat dots, because the function returns before them.
    if (bar?.barType == BarlineType.None) return
    // A null bar is drawn as a single regular line.
    val barType = bar?.barType ?: BarlineType.Regular
    val delta = prop.lineH * 0.1 //线宽
    val wide = prop.lineH * 0.4 //粗线宽度
    // With lineH 10, delta=1, wide=4 and dis=2. Rounding can make the gap 0 when lineH is small.
    val dis = round(2 * delta)
    // Only staves with a known offset are drawn, even if staffCount is larger.
    val staves = min(staffCount, staffOffset.size)
    repeat(staves) { staff ->
        val y0 = staffOffset[staff]
        // Each staff's line runs down to the next staff's top, so the barline also spans the space
        // between staves. The last staff stops at the passed y1.
        val y1 = if (staff < staves - 1) staffOffset[staff + 1] else y1
        val layer = layer + staff
        when (barType) {
            BarlineType.LightHeavy -> {
                //两条,一条粗,一条细.粗线在右边
                val x2 = x - (delta * 0.5 + wide + dis)
                addItem(group, DrawItemLine(x2, y0, x2, y1, delta), layer)
                val x3 = x2 + (dis + delta * 0.5 + wide * 0.5)
                addItem(group, DrawItemLine(x3, y0, x3, y1, wide), layer)
            }

            BarlineType.HeavyLight -> {
                //两条,一条粗,一条细.粗线在左边
                val x2 = x - (wide * 0.5)
                addItem(group, DrawItemLine(x2, y0, x2, y1, wide), layer)
                val x3 = x2 + (wide * 0.5 + dis + delta * 0.5)
                addItem(group, DrawItemLine(x3, y0, x3, y1, delta), layer)
            }

            BarlineType.LightLight -> {
                //两条细线
                val x2 = x - (delta + dis)
                addItem(group, DrawItemLine(x2, y0, x2, y1, delta), layer)
                val x3 = x2 + (delta + dis)
                addItem(group, DrawItemLine(x3, y0, x3, y1, delta), layer)
            }

            BarlineType.Regular -> {
                addItem(group, DrawItemLine(x, y0, x, y1, delta), layer)
            }

            BarlineType.Dashed -> {
                // The dashed line uses DrawItemLine's default width.
                addItem(group, DrawItemLine(x, y0, x, y1).also { it.dashed=true }, layer)
            }

            BarlineType.None -> {}
            else -> {
                Logger.instance.error(TAG, "Todo to draw barline:$barType")
            }
        }
    }
    // Forward dots sit right of x by 2·delta+2·dis, and backward dots sit left of x by
    // delta+wide+4·dis. With lineH 10 that is 106 or 87 for x=100.
    bar?.repeat?.let { direction ->
        val x = when (direction) {
            "forward" -> x + delta + delta + 2 * dis
            else -> x - (delta + wide + dis * 4)
        }
        repeat(staves) { staff ->
            val y0 = staffOffset[staff]
            // Staves with a negative offset get no dots.
            if (y0 < 0) return@repeat
            // r takes 1 and 2, so the two dots land at 1.5 and 2.5 line heights below the staff
            // top.
            for (r in 1 until 3) {
                addItem(
                    group,
                    DrawItemText(
                        MusGlyphs.ART_staccato.code, x, y0 + (r * 1 + 0.5f) * prop.lineH,
                        fontSize = prop.lineH * 2.0
                    ),
                    layer + staff
                )
            }
        }
    }
}
