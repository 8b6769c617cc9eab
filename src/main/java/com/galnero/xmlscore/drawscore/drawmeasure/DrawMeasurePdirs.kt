/*
 * Draws paired measure directions (octave shifts, hairpins, brackets, slurs, wavy lines and plain
 * lines) into a measure's draw group. drawPdir dispatches on pairType to a private helper or to
 * the note-level slur and wave drawers; unknown types are only logged. The shift, wedge and
 * bracket helpers read y1/y2 in tenths of prop.lineH and add staffOffset[staff - 1] for lower
 * staves. Items that carry a track use index + staff - 1.
 */
package com.galnero.xmlscore.drawscore.drawmeasure

import app.logging.Logger
import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemLine
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScoreLine
import com.galnero.xmlscore.drawscore.drawnote.drawSlur
import com.galnero.xmlscore.drawscore.drawnote.drawWaveLine
import com.galnero.xmlscore.model.LineType
import com.galnero.xmlscore.model.MeasurePDir
import com.galnero.xmlscore.model.PairType
import com.galnero.xmlscore.music.MusGlyphs
import com.galnero.xmlscore.music.trackId

private const val TAG="xmlScore.drawMeasure"


/**
 * Draws an ottava: a glyph at x1, a dashed line from the glyph's end to x2, and a 5-unit hook at
 * x2, upward when up is true and downward otherwise. With lineH 10 and y1 20, y = 20 - 8 = 12, so
 * the line lies at 12 and the glyph at 22.
 */
private fun DrawScoreLine.drawPDirShift(group:DrawGroup,dir: MeasurePDir, index: Int){
    var y = dir.y1 * prop.lineH * 0.1 - prop.lineH * 0.8
    // The size check skips the offset rather than index past staffOffset.
    if (dir.staff > 1 && dir.staff - 1 < staffOffset.size) {
        y += staffOffset[dir.staff - 1]
    }

    val up = dir.up
    // Size 8 draws 8vb when up is true and 8va for false or null, with a 2.8-lineH gap; any other
    // size draws 15ma with a 4-lineH gap.
    val oct8 = dir.size == 8
    val text = if (oct8) {
        val lenEnd = prop.lineH * 2.8
        if (up == true) Pair(lenEnd, MusGlyphs.OCTAVE_8vb) else Pair(lenEnd, MusGlyphs.OCTAVE_8va)
    } else {
        Pair(prop.lineH * 4, MusGlyphs.OCTAVE_15ma)
    }
    addItem(group,DrawItemText(text.second.code, dir.x1, prop.lineH + y),
        index + dir.staff - 1)
    val dashLine = DrawItemLine(dir.x1 + text.first, y, dir.x2, y).apply { dashed = true }
    addItem(group,dashLine, index + dir.staff - 1)
    val yEnd = if (up == true) y - 5 else y + 5
    addItem(group,DrawItemLine(dir.x2, y, dir.x2, yEnd), index + dir.staff - 1)
}

/**
 * Draws a hairpin as two lines; the narrow end is at x1 for crescendo == true and at x2 otherwise,
 * and the wide end spreads 0.6 lineH each side.
 */
private fun DrawScoreLine.drawPDirWedge(group:DrawGroup, dir: MeasurePDir){
    var y1 = dir.y1 * prop.lineH * 0.1
    var y2 = dir.y2 * prop.lineH * 0.1
    if (dir.staff > 1) {
        y1 = y1 + staffOffset[dir.staff - 1]
        y2 = y2 + staffOffset[dir.staff - 1]
    }
    // continueOffset opens the narrow end by 0.2 lineH each side: 1 does this for a crescendo, 0
    // for a diminuendo. With lineH 10, a crescendo with offset 1 runs from ±2 to ±6.
    val delta = if(dir.continueOffset==1)prop.lineH*0.2 else 0.0
    val y11 = y1 - if (dir.crescendo==true) delta else prop.lineH * 0.6
    val y13 = y1 + if (dir.crescendo==true) delta else prop.lineH * 0.6
    val y22 = y2 - if (dir.crescendo==true) prop.lineH * 0.6 else if(dir.continueOffset==0)prop.lineH*0.2 else 0.0
    val y24 = y2 + if (dir.crescendo==true) prop.lineH * 0.6 else if(dir.continueOffset==0)prop.lineH*0.2 else 0.0
    addToGroup(DrawItemLine(dir.x1, y11, dir.x2, y22), group)
    addToGroup(DrawItemLine(dir.x1, y13, dir.x2, y24), group)
}

fun DrawScoreLine.drawPdir(measGroup: DrawGroup, pdir: MeasurePDir, index: Int){
    when(pdir.pairType) {
        PairType.shift -> {
            if (!prop.jianpu) {
                drawPDirShift(measGroup,pdir,index)
            }
        }

        PairType.wedge -> {
            drawPDirWedge(measGroup, pdir)
        }

        PairType.bracket -> {
            drawPdirBracket(measGroup,pdir)
        }

        PairType.slur->{
            val snp = pdir.slur
            if (snp != null) {
                // The slur gets its own group at slurx, tagged with the staff's track id, and is
                // shifted down by the staff offset plus slury.
                val dGroup = DrawGroup(pdir.slurx, 0.0, "slur")
                addToGroup(dGroup, measGroup, listOf(trackId(index + pdir.staff - 1)))
                val offsetY = if (pdir.staff > 1) staffOffset[pdir.staff - 1] else 0.0
                drawSlur(dGroup, snp, false, offsetY + pdir.slury)
            }
        }
        PairType.wavyLine->{
            val dGroup = DrawGroup(pdir.slurx, 0.0, "slur")
            addToGroup(dGroup, measGroup, listOf(trackId(index+pdir.staff-1)))
            drawWaveLine(dGroup,pdir.x1,pdir.x2,pdir.y1,pdir.y2,pdir.slury)
        }
        PairType.line->{
            // Unlike the other cases, y1/y2 are used unscaled and the offset is applied for staff
            // 1 too.
            val deltaY = staffOffset[pdir.staff - 1]
            val item = DrawItemLine(pdir.x1, pdir.y1 + deltaY, pdir.x2, pdir.y2 + deltaY)
            addToGroup(item, measGroup)
        }
        else -> Logger.getInstance().e(TAG, "xmlscore: todo to draw pdir: ${pdir.pairType}")
    }
}
/**
 * Draws a line from (x1,y1) to (x2,y2), dashed for LineType.dashed, with 5-unit hooks where an end
 * is "down" or "up"; other end values draw no hook. Text goes lineH left of the midpoint.
 */
private fun DrawScoreLine.drawPdirBracket(measGroup: DrawGroup,dirParam: MeasurePDir){
    var y1=dirParam.y1*prop.lineH*0.1
    var y2=dirParam.y2*prop.lineH*0.1

    if (dirParam.staff > 1) {
        y1 = y1 + staffOffset[dirParam.staff - 1]
        y2 = y2 + staffOffset[dirParam.staff - 1]
    }
    val x1=dirParam.x1
    val x2=dirParam.x2

    if(dirParam.end1=="down")
        addToGroup(DrawItemLine(x1,y1,x1,y1+5),measGroup)
    else if(dirParam.end1=="up")
        addToGroup(DrawItemLine(x1,y1,x1,y1-5),measGroup)
    addToGroup(DrawItemLine(x1,y1,x2,y2).apply {
        dashed= dirParam.lineType== LineType.dashed},measGroup)
    if(dirParam.end2=="down")
        addToGroup(DrawItemLine(x2,y2,x2,y2+5),measGroup)
    else if(dirParam.end2=="up")
        addToGroup(DrawItemLine(x2,y2,x2,y2-5),measGroup)
    if(dirParam.text!=null){
      addItem(measGroup,DrawItemText(dirParam.text!!,
          (x1 + x2) / 2 - prop.lineH,
          y1+ prop.lineH * 0.5,1.5*prop.lineH))
     }
}
