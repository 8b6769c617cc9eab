/*
 * Builds key-signature drawings for a measure, either as accidentals on each staff or as a
 * numbered-notation "1= X" label. drawFifths chooses the mode: numbered notation goes to
 * drawJianpuFifths, otherwise each staff clef goes to drawWuxianFifths, which wraps the output of
 * createFifthsDrawItems in a "fifths" group. createFifthsDrawItems picks a per-clef table of staff
 * positions, emits naturals for cancelled accidentals first, then the new sharps or flats, moving
 * x right by lh after each glyph.
 */
package com.galnero.xmlscore.drawscore.drawmeasure

import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItem
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScoreBase
import com.galnero.xmlscore.drawscore.DrawScoreLine
import com.galnero.xmlscore.model.MusCLef
import com.galnero.xmlscore.music.ClefType
import com.galnero.xmlscore.music.MusGlyphs
import com.galnero.xmlscore.view.IScoreView
import app.logging.Logger
import kotlin.math.abs

private const val TAG = "xmlScore.drawMeasure"

/**
 * Returns null for a missing or percussion clef, a clef with no table, or more accidentals than
 * the table holds (7).
 */
fun createFifthsDrawItems(
    fifths: Int, cancelAll: Int,
    clef: ClefType?,
    lh: Double
): List<DrawItem>? {
    if (clef == null || clef == ClefType.Percussion) return null
    var clefType: ClefType = clef
    // Octave-transposed clefs share the staff positions of their plain clef.
    when (clef) {
        ClefType.Treble8va, ClefType.Treble8vb, ClefType.Treble15va, ClefType.Treble15vb ->
            clefType = ClefType.Treble
        ClefType.Bass8va, ClefType.Bass8vb, ClefType.Bass15va, ClefType.Bass15vb ->
            clefType = ClefType.Bass
        else -> {}
    }
    val poses = posesOf(clefType, fifths)
    if (poses == null) {
        Logger.get().e(TAG, "Error not support fifths($fifths) of clef: $clef")
        return null
    }
    // For fifths 0 this is the flat glyph, but count is 0, so nothing from this key is drawn.
    val cpStr = (if (fifths > 0) MusGlyphs.ACCSharp else MusGlyphs.ACCFlat).code
    val max = poses.size
    val count = abs(fifths)
    if (count > max) {
        Logger.get().e(TAG, "not support fifths:$fifths")
        return null
    }
    val items = mutableListOf<DrawItem>()
    var x = 0.0
    if (cancelAll != 0) {
        // cancelAll is the old key, so its sign picks the sharp or flat table for the naturals.
        val cancelPoses = posesOf(clefType, cancelAll)
        if (cancelPoses != null) {
            val cancelCount = abs(cancelAll).let {
                if (it <= max) it
                else {
                    Logger.get().e(TAG, "not support fifths:$fifths cancelAll:$cancelAll")
                    6
                }
            }
            // naturals are only needed for the accidentals the new key does not reuse
            val numCount = if (fifths * cancelAll < 0) 0 else count
            for (n in numCount until cancelCount) {
                items.add(DrawItemText(MusGlyphs.ACCNatural.code, x, lh * 2 - lh * cancelPoses[n] / 2, lh * 2))
                x += lh
            }
        }
    }
    for (n in 0 until count) {
        // y = lh * (2 - pos / 2), so each position step is half a line space: pos 4 gives y 0 and
        // pos 0 gives 2 * lh.
        items.add(DrawItemText(cpStr, x, lh * 2 - lh * poses[n] / 2, lh * 2))
        x += lh
    }
    return items
}

fun DrawScoreLine.drawFifths(measGroup: DrawGroup,
        fifths: Int, cancelAll: Int, clef: List<MusCLef>?,
        clefLevel: Int, lh: Double, x: Double,
        jianpuY: Double? = null, fix_do_opp: Int? = null
    ) {
    if (prop.jianpu) {
        drawJianpuFifths(
            measGroup,
            if(prop.scoreMode == IScoreView.ScoreMode.JianPuFixDo) 0 else fifths,
            lh, x, jianpuY ?: (baseY - 2 * lh), clefLevel, fix_do_opp)
    } else {
        // In staff mode nothing is drawn when there is no key and nothing to cancel.
        if (clef == null || (fifths == 0 && cancelAll == 0)) return
        clef.forEachIndexed { idx, cl ->  // 处理多谱表的操作
            val offsetY = staffOffset[idx]
            // A negative offset skips that staff; each staff gets its own level, clefLevel + idx.
            if (offsetY >= 0)
                drawWuxianFifths(
                    this, measGroup,
                    fifths, cancelAll,
                    cl.clef, x, offsetY,
                    clefLevel + idx)
        }
    }
}

fun DrawScoreBase.drawJianpuFifths(
    measGroup: DrawGroup,
    fifthsOfApp: Int, lh: Double, x: Double, offsetY: Double,
    clefLevel: Int,
    keyFOO: Int?
    ) {
    // fifthsOfApp must be in -7..7, since it indexes the 15-entry tables.
    val fifths = if(keyFOO == null)
        fifthsOfApp
    else {
        // Adds keyFOO semitones to the tonic's pitch class; +120 keeps the sum non-negative before
        // % 12. indexOf returns the first match, so the flat-side spelling wins. Example:
        // fifthsOfApp 0, keyFOO 2 gives (2 + 0 + 120) % 12 = 2, index 9, fifths 2, "1= D".
        val fifthsIndex = fifthsHalfTons.indexOf( (keyFOO + fifthsHalfTons[fifthsOfApp+7] + 120)%12)
        if(fifthsIndex >= 0) fifthsIndex - 7 else fifthsOfApp
    }
    addToGroup(DrawItemText(jianpuhao[fifths + 7], x, offsetY, lh * 2), measGroup)
    addItem(
        measGroup,
        when {
            // Only keys needing an accidental on the tonic get one: -2 draws "B" plus a flat, 6
            // draws "F" plus a sharp; -1..5 return before addItem.
            fifths < -1 -> DrawItemText(MusGlyphs.ACCFlat.code, x + lh * 2.3, offsetY - lh, lh)
            fifths > 5 -> DrawItemText(MusGlyphs.ACCSharp.code, x + lh * 2.3, offsetY - lh * 1.5, lh)
            else -> return
        },
        clefLevel)
}

private fun drawWuxianFifths(
    line: DrawScoreLine, group: DrawGroup,
    fifths: Int, cancelAll: Int, clef: ClefType?,
    x: Double, lintY: Double, clefLevelPos: Int
) {
    val db = line.prop.lineH
    val fifthsList = createFifthsDrawItems(fifths, cancelAll, clef, db)
    if (fifthsList != null) {
        val measGroup = DrawGroup(x, lintY, "fifths")
        line.addItem(group, measGroup, clefLevelPos)
        fifthsList.forEach {
            line.addToGroup(it, measGroup)
        }
    }
}

/** Return line pos of sharp/flat according to fifths, and clef types */
private fun posesOf(clef: ClefType, fifths: Int): IntArray? {
    return if (fifths > 0) sharpLines[clef] else flatLines[clef]
}

/**
 * Seven positions per clef in the order the accidentals are written, in half line-space steps from
 * the middle line.
 */
private val sharpLines: Map<ClefType, IntArray> = mapOf(
    ClefType.Treble to intArrayOf(4, 1, 5, 2, -1, 3, 0),
    ClefType.Bass to intArrayOf(2, -1, 3, 0, -3, 1, -2),
    ClefType.Alto to intArrayOf(3, 0, 4, 1, -2, 2, -1),
    ClefType.UpAlto to intArrayOf(-2, 2, -1, 3, 0, 4, 1),
    ClefType.DownDownAlto to intArrayOf(-1, -4, 0, -3, 1, -2, -5),
    ClefType.DownAlto to intArrayOf(1, -2, 2, -1, -4, 0, -3),
    ClefType.UpUpAlto to intArrayOf(0, 4, 1, 5, 2, 6, 3))

private val flatLines: Map<ClefType, IntArray> = mapOf(
    ClefType.Treble to intArrayOf(0, 3, -1, 2, -2, 1, -3),
    ClefType.Bass to intArrayOf(-2, 1, -3, 0, -4, -1, -5),
    ClefType.Alto to intArrayOf(-1, 2, -2, 1, -3, 0, 3),
    ClefType.UpAlto to intArrayOf(1, 4, 0, 3, -1, 2, -2),
    ClefType.DownDownAlto to intArrayOf(-5, -2, 1, -3, 0, -4, -1),
    ClefType.DownAlto to intArrayOf(-3, 0, -4, -1, 2, -2, 1),
    ClefType.UpUpAlto to intArrayOf(3, 6, 2, 5, 1, 4, 0))

/**
 * Tonic letter for fifths -7..7, indexed by fifths + 7; sharps or flats are added by
 * drawJianpuFifths.
 */
private val jianpuhao = listOf(
    "1= C",
    "1= G",
    "1= D",
    "1= A",
    "1= E",
    "1= B",
    "1= F",
    "1= C",
    "1= G",
    "1= D",
    "1= A",
    "1= E",
    "1= B",
    "1= F",
    "1= C"
)

/**
 * Pitch class of the tonic for fifths -7..7, indexed by fifths + 7, e.g. index 7 is C = 0 and
 * index 8 is G = 7.
 */
private val fifthsHalfTons = listOf(
    11,
    6,
    1,
    8,
    3,
    10,
    5,
    0,
    7,
    2,
    9,
    4,
    11,
    6,
    1
)
