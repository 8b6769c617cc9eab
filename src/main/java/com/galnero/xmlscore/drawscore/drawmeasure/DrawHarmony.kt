/*
 * Draws one chord symbol into a score line's draw tree, either as letter names or in jianpu form,
 * where the root and bass are shown as scale degrees of the current key. drawHarmony builds a
 * group for the chord and lays out its pieces left to right: root, accidental, kind suffix, added
 * degree, then slash bass. The pieces are placed with the file-level cursor curX/curY. drawHarmony
 * resets the cursor, and each helper reads it and then moves curX past what it drew. The helpers
 * are therefore only meaningful while drawHarmony is running.
 */
package com.galnero.xmlscore.drawscore.drawmeasure

import app.logging.Logger
import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItem
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScoreLine
import com.galnero.xmlscore.model.MeasureHarmony
import com.galnero.xmlscore.music.MusGlyphs
import com.galnero.xmlscore.view.IScoreView

/**
 * Shared pen position relative to the harmony group; zeroed at the start of every drawHarmony
 * call.
 */
private var curX = 0.0
private var curY = 0.0

fun DrawScoreLine.drawHarmony(measGroup: DrawGroup, harmony: MeasureHarmony, fifths: Int) {
    val line = this
    // harmony.y is in line-height units, so it is scaled to drawing units here, while harmony.x is
    // used as given.
    val harmonyGroup = DrawGroup(harmony.x, harmony.y * line.prop.lineH, "harmony")
    line.addToGroup(harmonyGroup, measGroup, listOf("harmony"))
    curX = 0.0
    curY = 0.0
    harmony.staff?.let {
        // Staff numbers are 1-based, so staff 2 reads staffOffset[1].
        curY += line.staffOffset[(it - 1)]
    }
    val saveCurX = curX
    if (line.prop.jianpu) {
        val step = jianpuStep(harmony.root.step, fifths)
        // jianpuStep gives a 0-based degree, so for example index 4 picks the fifth circled glyph.
        line.addToGroup(DrawItemText(harmonyGlyph[step], curX,curY, line.prop.lineH * 2), harmonyGroup)
        curX = saveCurX + (line.prop.lineH*2)
    } else {
        line.addToGroup(DrawItemText(harmony.root.step, curX,curY, line.prop.lineH * 2), harmonyGroup)
        curX = saveCurX + (line.prop.lineH*1.4)
    }
    if (line.prop.jianpu) {
        val alter = jianpuAlter(harmony.root.step, harmony.root.alter ?: 0, fifths)
        // Only 1 and -1 draw a sign; any other remaining alter, such as 0 once the key signature
        // has absorbed it, draws nothing.
        if (alter != -1) {
            if (alter == 1) {
                // dxyItem sets the sign at curX, which is 2 lineH after the root, and the dx of
                // -2.8 lineH moves it to -0.8 lineH, left of the number. The following subtraction
                // cancels dxyItem's lineH advance, so curX does not move.
                line.addToGroup(dxyItem(line, "#", -line.prop.lineH*2.8, -line.prop.lineH*0.3, line.prop.lineH*1.6), harmonyGroup)
                curX -= line.prop.lineH
            }
        } else {
            line.addToGroup(dxyItem(line, MusGlyphs.ACCFlat.code, -line.prop.lineH*2.4, -line.prop.lineH*1,line.prop.lineH*1.2), harmonyGroup)
            curX -= line.prop.lineH
        }
    } else {
        // A null alter matches none of these branches, so no accidental is drawn.
        if (harmony.root.alter == 0 || line.prop.scoreMode == IScoreView.ScoreMode.JianPu) {
        }
        else if (harmony.root.alter == -1) {
            line.addToGroup(DrawItemText(MusGlyphs.ACCFlat.code, curX, curY - line.prop.lineH * 0.3,line.prop.lineH*1.2), harmonyGroup)
            curX += line.prop.lineH * 0.5
        } else if (harmony.root.alter == 1) {
            line.addToGroup(DrawItemText("#", curX,curY, line.prop.lineH*1.4), harmonyGroup)
            curX += line.prop.lineH * 0.8
        }
    }
    // For the minor kinds, "m" is added at once and the raised number is held here. None of these
    // kinds is in upHarmonies, so the held item is added in the else branch below.
    var minor: DrawItem? = null
    when(harmony.kind.type) {
        "minor" -> minor = minorItem(line)
        "minor-sixth" -> {
            line.addToGroup(minorItem(line), harmonyGroup)
            minor = upItem(line, "6")
        }
        "minor-seventh" -> {
            line.addToGroup(minorItem(line), harmonyGroup)
            minor = upItem(line, "7")
        }
        "minor-ninth" -> {
            line.addToGroup(minorItem(line), harmonyGroup)
            minor = upItem(line, "9")
        }
        "major-minor" -> {
            line.addToGroup(minorItem(line), harmonyGroup)
            minor = upItem(line, "(maj7)")
        }
        "minor-11th" -> {
            line.addToGroup(minorItem(line), harmonyGroup)
            minor = upItem(line, "11")
        }
        "minor-13th" -> {
            line.addToGroup(minorItem(line), harmonyGroup)
            minor = upItem(line, "13")
        }
    }
    // A kind's own text overrides the harmonyKind table. If neither gives a value, no suffix is
    // drawn.
    if (harmony.kind.type in upHarmonies) {
        (harmony.kind.text ?: harmonyKind[harmony.kind.type])?.let {
            line.addToGroup(upItem(line, it), harmonyGroup)
        }
    } else {
        if (minor != null) {
            line.addToGroup(minor, harmonyGroup)
        } else if (harmony.kind.type != "major") {
            val kind = harmony.kind.text  ?: harmonyKind[harmony.kind.type]
            if (kind != null) {
                line.addToGroup(DrawItemText(kind, curX, curY, line.prop.lineH*2), harmonyGroup)
                Logger.getInstance().i("xmlscore", "harmonyKind ${harmony.kind} -> $kind")
                // The advance is estimated from the character count. For example, "-maj11" has 6
                // characters and moves curX by 6.5 lineH.
                curX += (kind.length + 0.5) * line.prop.lineH
            }
        }
    }
    harmony.degree?.let {
        val degreeItem = when {
            // An add 7 with alter 1 prints "(maj7)", an add 11 or 13 with alter 0 prints "(maj11)"
            // or "(maj13)", and other alter-0 degrees print "(add9)" or the type name followed by
            // the value.
            it.alter== 1 && it.type == "add" && it.value == 7 -> upItem(line, "(maj${it.value})")
            it.alter == 0 && it.type == "add" && (it.value == 11 || it.value == 13) -> upItem(line, "(maj${it.value})")
            it.alter == 0 -> {
                if (it.type != "add") upItem(line, "(${it.type}${it.value})")
                else upItem(line, "(add${it.value})")
            }
            it.alter == 1 -> upItem(line, "(#${it.value})")
            it.alter == -1 -> upItem(line, "(b${it.value})")
            else -> {
                // Any alter other than -1, 0 or 1 draws "(" and then the value with ")" as two
                // raised items.
                line.addToGroup(upItem(line, "("), harmonyGroup)
                upItem(line, "${it.value})")
            }
        }
        line.addToGroup(degreeItem, harmonyGroup)
    }
    harmony.bass?.let {
        if (it.step == "") return@let
        val bass = if (line.prop.jianpu) {
            val fontSize = line.prop.lineH*1.8
            // The +1 turns the 0-based degree into the 1-based number shown after the slash.
            val step = jianpuStep(it.step, fifths) + 1
            val alter = jianpuAlter(it.step, it.alter, fifths)
            line.addToGroup(dxyItem(line, "/$step", -1.0, 0.0,fontSize), harmonyGroup)
            // Octave dots below the bass number for low octaves
            if (it.oct in 1..3) {
                // Octave 1 gets 3 dots, octave 2 gets 2, and octave 3 gets 1. Each dot sits a
                // further 0.4 lineH lower.
                val count = 4 - it.oct
                var offset = line.prop.lineH*0.1
                for (curInt in 0 until count) {
                    line.addToGroup(dxyItem(line, ".",offset, (line.prop.lineH*0.4)*(curInt+1),fontSize), harmonyGroup)
                    // The step is truncated to a whole number; with fontSize at 1.8 lineH, this
                    // subtracts the integer part of 0.9 lineH.
                    offset -= (fontSize*.5).toInt()
                }
            }
            // With no accidental left after removing the key signature, return@let exits before
            // the final add. The "/N" item has already been added at this point.
            when (alter) {
                1 -> dxyItem(line, "#", -line.prop.lineH*0.4, 0.0, fontSize)
                -1 -> dxyItem(line, MusGlyphs.ACCFlat.code, 0.0, -line.prop.lineH*0.4,line.prop.lineH*1.2)
                else -> return@let
            }
        } else {
            when (it.alter) {
                1 -> dxyItem(line, "/${it.step}#", -1.0)
                -1 -> {
                    line.addToGroup(dxyItem(line, "/${it.step}", -1.0), harmonyGroup)
                    // This offset is in fixed drawing units and does not scale with lineH.
                    dxyItem(line, MusGlyphs.ACCFlat.code, 11.0,-3.0,line.prop.lineH*1.2)
                }
                else -> dxyItem(line, "/${it.step}", -1.0)
            }
        }
        line.addToGroup(bass, harmonyGroup)
    }
}

/**
 * Places text at the cursor with an optional shift and size. The default size is 2 lineH. curX
 * always advances by one lineH, whatever the length of the text.
 */
private fun dxyItem(line: DrawScoreLine, text: String, dx: Double?, dy: Double? = null, fontSize: Double? = null): DrawItem {
    val item = DrawItemText(text, curX, curY, line.prop.lineH*2)
    dx?.let {
        item.x += it
    }
    dy?.let {
        item.y += it
    }
    fontSize?.let {
        item.fontSize = it
    }
    curX += line.prop.lineH
    return item
}

/**
 * Kinds whose suffix is drawn raised and smaller through upItem instead of at the root's size.
 */
private val upHarmonies = setOf("augmented","diminished","diminished-seventh","diminished-11th","major-sixth",
    "dominant","dominant-ninth","dominant-11th","dominant-13th","major-seventh",
    "major-ninth","major-11th","major-13th","suspended-second","suspended-fourth","half-diminished","augmented-seventh")

/**
 * Maps a chord kind to the suffix shown after the root.
 */
private val harmonyKind = mapOf("major" to "","minor" to "m","augmented" to "+",
    "diminished" to "o","dominant" to "7","major-seventh" to "maj7","minor-seventh" to "m7",
    "diminished-seventh" to "o7","augmented-seventh" to "+7","half-diminished" to "ø7","major-minor" to "m(maj7)",
    "major-sixth" to "6","minor-sixth" to "m6","dominant-ninth" to "9","major-ninth" to "maj9","minor-ninth" to "m9",
    "diminished-11th" to "o11","dominant-11th" to "11","major-11th" to "maj11",
    "minor-major-11th" to "-maj11","minor-11th" to "m11","dominant-13th" to "13","major-13th" to "maj13",
    "minor-major-13th" to "-maj13","minor-13th" to "m13","suspended-second" to "(sus2)","suspended-fourth" to "(sus4)")

// Key signature (number of fifths) to the scale step of its tonic
private val fifthsToStep = mapOf(0 to 0,7 to 0,-7 to 0,2 to 1,-5 to 1,4 to 2,-3 to 2,6 to 3,-1 to 3,1 to 4,
    -6 to 4,3 to 5,-4 to 5,5 to 6,-2 to 6)

// Removes the accidental already given by the key signature from the alter
private fun jianpuAlter(step: String, alter: Int, fifths: Int): Int {
    // These are the sharps in key-signature order, so the flats are the same list read from B
    // backward. For example, with fifths -1, a B with alter 0 returns 1.
    val steps = listOf("F", "C", "G", "D", "A", "E", "B")
    var curAlter = alter
    if (fifths > 0) {
        for (curInt in 0 until fifths) {
            if (step == steps[curInt]) curAlter -= 1
        }
    } else if (fifths < 0) {
        for (curInt in 0 until (-fifths)) {
            if (step == steps[6 - curInt]) curAlter += 1
        }
    }
    return curAlter
}

/**
 * Counts letter steps up from the key's tonic. For example, with fifths 1, offset is 4, so D gives
 * (1+7-4)%7 = 4, which is degree 5 in G.
 */
private fun jianpuStep(step: String, fifths: Int): Int {
    // A fifths value missing from the map treats C as the tonic.
    val offset = fifthsToStep[fifths] ?: 0
    return (stepOffset.indexOf(step) + 7 - offset)%7
}

val harmonyGlyph = listOf("①","②","③","④","⑤","⑥","⑦")

/**
 * The index of a letter is its distance in steps above C, which jianpuStep uses.
 */
val stepOffset = listOf("C","D","E","F","G","A","B")

/**
 * Draws "m" at 1.6 lineH at the cursor and moves curX 1.5 lineH to the right.
 */
private fun minorItem(line: DrawScoreLine) : DrawItem {
    val item = DrawItemText("m",curX, curY, line.prop.lineH*1.6)
    curX += line.prop.lineH*1.5
    return item
}

private fun upItem(line: DrawScoreLine, text: String) : DrawItem {
    // The text is raised half a line and advances 0.7 lineH per character, so "(maj7)" moves curX
    // by 4.2 lineH.
    val item = DrawItemText(text,curX,curY - line.prop.lineH/2, line.prop.lineH*1.3)
    curX += text.length * line.prop.lineH * 0.7
    return item
}
