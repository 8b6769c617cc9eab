/*
 * Positions and draws clefs. clefPos turns a clef type into a glyph code and a vertical offset
 * within the staff. drawClef adds the staff's offset, handles cue-size scaling and drawing of "15"
 * octave marks, and puts the glyph on the layer for its staff. drawClefs draws a list of clefs at
 * one shared x.
 */
package com.galnero.xmlscore.drawscore.drawmeasure

import app.logging.Logger
import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScoreLine
import com.galnero.xmlscore.model.MusCLef
import com.galnero.xmlscore.music.ClefType
import com.galnero.xmlscore.music.MusGlyphs

private const val TAG = "xmlScore.drawMeasure"

/**
 * Maps a clef to the staff line it sits on. clefPos uses this line to work out the glyph's y
 * offset.
 */
private val lineOfClef = mapOf(
    ClefType.Alto to 3,
    ClefType.UpAlto to 4,
    ClefType.DownDownAlto to 1,
    ClefType.DownAlto to 2,
    ClefType.UpUpAlto to 5,
    ClefType.Percussion to 3,
    ClefType.Bass3 to 3,
    ClefType.Bass2 to 2,
    ClefType.Bass1 to 1,
    ClefType.Treble1 to 1
)

fun clefPos(clef: ClefType, lineH: Double): Pair<String, Double> {
    var posY = 1 * lineH
    lineOfClef[clef]?.let {
        posY -= (it - 4) * lineH
    } ?: run {
        posY += when (clef) {
            ClefType.TAB -> 1.5 * lineH
            ClefType.Treble, ClefType.Treble8va, ClefType.Treble8vb,
            ClefType.Treble15va, ClefType.Treble15vb -> lineH * 2 //两线下
            else -> 0.0
        }
    }
    // When the type has no glyph of its own, names containing "Bass" fall back to the bass glyph
    // and all others fall back to the middle clef glyph.
    val code = MusGlyphs.clefCode(clef) ?: run {
        (if (clef.name.contains("Bass")) MusGlyphs.ClefBass else MusGlyphs.ClefMiddle).code
    }
    return Pair(code, posY)
}

fun DrawScoreLine.drawClef(group: DrawGroup, clef: MusCLef, x: Double, layer: Int,cueSize : Boolean =false,minW : Double? = null ) {
    if (clef.clef == ClefType.None) return
    val (text, clefY) = clefPos(clef.clef, prop.lineH)
    var y = clefY
    // clef.staff is 1-based. If it exceeds the known staves, the error is logged and the clef is
    // drawn without a staff offset.
    if (clef.staff <= staffOffset.size) {
        y += staffOffset[clef.staff - 1]
    } else Logger.instance.error(TAG, "error, no staffOffset for clef")
    var size = prop.lineH * 2
    var xx = x + clef.x
    // A cue clef is drawn at 3/4 size and moved 2.5 line heights left. If minW is given and the
    // clef has no own x offset, it also moves left by minW.
    if (cueSize ) {
        size *= 0.75
        xx -= prop.lineH *2.5
        minW?.let {
            if (clef.x == 0.0)
                xx -= it
        }
    }
    // The layer is offset by the clef's staff so each staff's clef lands on that staff's layer.
    addItem(group, DrawItemText(text, xx, y, size), layer + clef.staff - 1)
    when (clef.clef) {
        // For the 15ma and 15mb variants, a "15" at 0.8 of the clef size is placed above or below
        // the glyph. Treble marks are nudged right, while bass marks stay at the glyph's x.
        ClefType.Treble15va -> addItem(
            group,
            DrawItemText("15", xx + 0.3 * size, y - 2.3 * size, fontSize = size * 0.8),
            layer + clef.staff - 1
        )

        ClefType.Treble15vb -> addItem(
            group,
            DrawItemText("15", xx + 0.3 * size, y + 1.9 * size, fontSize = size * 0.8),
            layer + clef.staff - 1
        )

        ClefType.Bass15va -> addItem(
            group,
            DrawItemText("15", xx, y - 0.5 * size, fontSize = size * 0.8),
            layer + clef.staff - 1
        )

        ClefType.Bass15vb -> addItem(
            group,
            DrawItemText("15", xx, y + 1.5 * size, fontSize = size * 0.8),
            layer + clef.staff - 1
        )

        else -> {}
    }
}

fun DrawScoreLine.drawClefs(group: DrawGroup, clefs: List<MusCLef>, x: Double, layer: Int,cueSize : Boolean =false,minW : Double? = null) {
    clefs.forEach { clef ->
        drawClef(group, clef, x, layer, cueSize, minW)
    }
}
