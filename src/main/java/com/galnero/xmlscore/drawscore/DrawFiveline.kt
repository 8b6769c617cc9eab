/*
 * Draws the staff lines for each staff of a score line. Each staff gets its own group at its
 * vertical offset, an optional background rectangle, and one horizontal line per staff line,
 * spaced lineH apart from fivelineStart.
 */
package com.galnero.xmlscore.drawscore

import com.galnero.xmlscore.model.MusLineStaff
import com.galnero.xmlscore.model.MusRect
import com.galnero.xmlscore.music.fivelineBgRectId

internal fun DrawScoreLine.drawFiveLine(group: DrawGroup, lineStaff: MusLineStaff, width: Double,
        offsetIdx: Int, fivelineStart: Double)
{
    // Stroke thickness scales with the line spacing and the optional staff width setting, so lineH
    // 10 with no settings gives 0.5.
    val thick = 0.05 * prop.lineH * (prop.drawSettings?.staffW ?: 1.0)

    for (i in 1..lineStaff.staves)
    {
        var offsetY = 4 * prop.lineH
        if (i <= staffOffset.size) offsetY = staffOffset[i - 1]
        // A negative offset skips that staff entirely.
        if (offsetY < 0) continue

        // create staff group
        val fivelineGroup = DrawGroup(0.0, offsetY, "fiveline_$offsetIdx")
        addItem(group, fivelineGroup, offsetIdx + i - 1)

        val staffLine = lineStaff.staffLines?.get(i) ?: 5
        var x = 0.0
        // A one-line staff starts two spaces down, where the middle line of a five-line staff
        // would sit.
        if (staffLine == 1) x += 2 * prop.lineH

        // create fiveline background
        if (prop.staffBgColor != null)
            prop.addToGroup(
                DrawItemRect(
                    MusRect(
                        fivelineStart, 0.0,
                        width, prop.lineH * (staffLine - 1)
                    )
                ).apply { fill = prop.staffBgColor }, fivelineGroup, listOf(fivelineBgRectId))

        // create fivelines
        for (lineNo in 0 until staffLine)
        {
            addToGroup(DrawItemLine(fivelineStart, x, fivelineStart + width, x, thick), fivelineGroup)
            x += prop.lineH
        }
    }
}
