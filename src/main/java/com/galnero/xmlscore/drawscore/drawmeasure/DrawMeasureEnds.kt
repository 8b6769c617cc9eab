/*
 * Computes and draws volta ending brackets. checkMeasureEnds fills a MeasureEnd's x1 and x2
 * relative to its first measure by summing the widths of the measures it spans. When the span
 * reaches the line's last measure, it clamps the end to the line and marks discontinue. drawEnding
 * then draws the bracket from those fields, so it must run after the check.
 */
package com.galnero.xmlscore.drawscore.drawmeasure

import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemLine
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScoreLine
import com.galnero.xmlscore.model.MeasureEnd
import com.galnero.xmlscore.model.MusLineStaff
import com.galnero.xmlscore.model.MusMeasure
import com.galnero.xmlscore.music.MeasureInfo
import kotlin.math.abs

fun DrawScoreLine.checkMeasureEnds(
    measure: MusMeasure,
    measInfo: MeasureInfo,
    lineStaff: MusLineStaff
) {
    val measureEnd: MeasureEnd = measure.ends ?: return
    measureEnd.discontinue = false
    var startMeasureX = 0.0
    // On the line's first measure the bracket starts after the clef and key signature, e.g. 3
    // sharps with lineH 10 gives 90.
    if (measureEnd.m1 == musLine.m1) {
        startMeasureX = prop.lineH * (6 + abs(lineStaff.fifths))
    }
    measureEnd.x1 = startMeasureX

    var endMeasureX = measInfo.w
    if (prop.oneLine && measInfo.keyw != null) {
        endMeasureX -= measInfo.keyw!!
    }

    // In one-line mode key widths are taken out of each measure. Reaching musLine.m2 stops the sum
    // at the line's width.
    if (measureEnd.m2 > measureEnd.m1) {
        for (iEndMeas in measureEnd.m1 + 1..measureEnd.m2) {
            val measure = score.parts.first().measures[iEndMeas]
            endMeasureX += measure.w
            if (prop.oneLine && measure.keyw != null) {
                endMeasureX -= measure.keyw!!
            }
            if (iEndMeas >= musLine.m2) {
                measureEnd.discontinue = true
                endMeasureX = musLine.w - musLine.x
                break
            }
        }
    }

    // The end is pulled 5 units left so the right hook clears the barline.
    measureEnd.x2 = endMeasureX - 5

}

fun DrawScoreLine.drawEnding(measGroup: DrawGroup, end: MeasureEnd, z: Boolean = false) {
    val y = end.y * prop.lineH
    var w = 1.0
    // Stroke width is a tenth of lineH (lineH 10 gives 1.0), but never below 1.0 when lineH is
    // under 1.
    if (prop.lineH < 1.0) w = 1.0 else w *= prop.lineH * 0.1
    //Draw vertical lines
    if (!z) {
        addToGroup(DrawItemLine(end.x1, y, end.x1, y + prop.lineH * 1.5, w), measGroup)
    }
    //Draw horizontal lines
    addToGroup(DrawItemLine(end.x1, y, end.x2, y, w), measGroup)
    //Draw vertical lines
    if (end.stop && !end.discontinue) {
        addToGroup(DrawItemLine(end.x2, y, end.x2, y + prop.lineH * 1.5, w), measGroup)
    }
    //Draw text at first line
    if (end.num != null) {
        addToGroup(
            DrawItemText(end.num + ".", end.x1 + 2, y + prop.lineH * 1.5, prop.lineH * 1.5),
            measGroup)
    }
}
