/*
 * Turns one measure direction into draw items in a measure group. Metronome and swing marks go to
 * their own drawers, and pedal marks with a line go to drawPedalLines. Every other direction
 * becomes one text item, with its string rewritten into a glyph code. Compound dynamics are split
 * into a leading glyph plus a trailing glyph, moved right by a multiple of the font size. An
 * enclosure, if any, is sized from the final text and added before that text item. Vertical
 * position is param.y times a tenth of lineH, plus staffOffset for staves after the first.
 */
package com.galnero.xmlscore.drawscore.drawmeasure

import app.logging.Logger
import app.logging.TextMeasure
import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItem
import com.galnero.xmlscore.drawscore.DrawItemCircle
import com.galnero.xmlscore.drawscore.DrawItemLine
import com.galnero.xmlscore.drawscore.DrawItemRect
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScoreLine
import com.galnero.xmlscore.model.MeasureDir
import com.galnero.xmlscore.model.MusRect
import com.galnero.xmlscore.music.MusGlyphs

private const val TAG = "xmlScore.drawMeasure"

/**
 * Draw Measure Directions
 * There is much more dir.type but I using only some important
 * dir types: ["pedal","metronome"]
 */
fun DrawScoreLine.drawDir(measGroup: DrawGroup, dir: MeasureDir, scale: Double) {

    val ldir = dir.param
    val x = ldir.x
    if (dir.type == "metronome") {
        drawMetronome(measGroup, dir, x, ldir.y * 0.1 * scale, scale)
        return
    }

    if (dir.isSwing) {
        drawSwing(measGroup, dir.param, scale)
        return
    }

    val align = DrawItemText.Align.fromText(ldir.textAnchor)
    val item = DrawItemText("", x, ldir.y * 0.1 * prop.lineH)

    // Font size defaults to 15.5 tenths of lineH, e.g. lineH 10 gives 15.5 (0.1 × 15.5 × 10).
    item.fontSize = (ldir.fontSize?:15.5) * 0.1 * prop.lineH

    item.italic = ldir.fontStyle == "italic"
    item.bold = ldir.fontWeight == "bold"
    item.align = align
    // Staff numbers are 1-based, so only staves 2 up to staffOffset.size get an offset; staff 1 or
    // an out-of-range staff keeps the base y.
    if (dir.staff > 1 && dir.staff <= staffOffset.size) {
        item.y += staffOffset[dir.staff - 1]
    }

    var text = dir.text
    when {
        // A bare "()" direction draws nothing, not even its enclosure.
        text == "()" -> return

        text == "f-p" -> {
            //todo: combine to one DrawItemText "fp" with smufl bravura color
            val y = if (dir.staff > 1 && dir.staff <= staffOffset.size) ldir.y + staffOffset[dir.staff - 1] else ldir.y
            // Lays out f, a dash and p, e.g. fontSize 20 and x 100: f at 84, line from 100 to 110,
            // p at 112.
            item.x = item.x - item.fontSize * 0.8
            addToGroup(DrawItemText(MusGlyphs.f.code, item.x, y, item.fontSize), measGroup)
            val xToLine = item.x +  item.fontSize * 0.8
            val lineLen = item.fontSize * 0.5
            addToGroup(DrawItemLine(xToLine, y, xToLine + lineLen, y), measGroup)
            item.x = xToLine + item.fontSize * 0.6
            val item2 = DrawItemText(MusGlyphs.p.code, item.x, y, item.fontSize)
            item.x = item2.x
            addToGroup(item2, measGroup)

            return
        }

        // For untyped text, every line but the last becomes its own item, each 3 lineH below the
        // previous one. The last line stays in text for the main item, so "a\nb\nc" puts c at y +
        // 6·lineH.
        dir.type == null -> {
            if (text != null) {
                //special logic for text divide to lines
                val a = text.split("\n")
                if (a.size > 1) {
                    for (i in 0 until a.size - 1) {
                        val item2 = DrawItemText(a[i], x, item.y)
                        item2.fontSize = (ldir.fontSize?:15.5) * 0.1 * prop.lineH
                        item2.italic = ldir.fontStyle == "italic"
                        item2.bold = ldir.fontWeight == "bold"
                        item2.align = align
                        addToGroup(item2, measGroup)
                        item.y += prop.lineH * 3
                    }
                    text = a[a.size - 1]
                }
            }
        }

        dir.type == "pedal" -> {
            if (dir.line != null) {
                drawPedalLines(this, measGroup, dir)
                return
            }
            // A y of exactly 0 is treated as unplaced, and the glyph is dropped 8 lineH lower.
            if (ldir.y == 0.0) {
                item.y +=  prop.lineH * 8
            }
            if (dir.text == "start") {
                text = MusGlyphs.ART_PEDALDown.code
            } else {
                // Any pedal text other than "start" draws the release glyph, shifted 1.5 lineH
                // left.
                item.x -= prop.lineH * 1.5
                text = MusGlyphs.ART_PEDALUp.code
            }
        }

        // Draws the sf glyph, then the remainder 1.2 font sizes to the right; "sffz" reaches the
        // else branch and gets fz.
        text == "sfp" || text == "sfpp" || text == "sff" || text == "sffz" -> {
            val y = if (dir.staff > 1 && dir.staff <= staffOffset.size) ldir.y + staffOffset[dir.staff - 1] else ldir.y
            addToGroup(DrawItemText(MusGlyphs.sf.code, item.x, y, item.fontSize), measGroup)
            item.x += item.fontSize * 1.2
            text = when(text) {
                "sff" -> MusGlyphs.f.code
                "sfp" -> MusGlyphs.p.code
                "sfpp" -> MusGlyphs.pp.code
                else -> MusGlyphs.fz.code
            }
        }

        text == "ffz" -> {
            val y = if (dir.staff > 1 && dir.staff <= staffOffset.size) ldir.y + staffOffset[dir.staff - 1] else ldir.y
            addToGroup(DrawItemText(MusGlyphs.f.code, item.x, y, item.fontSize), measGroup)
            item.x += item.fontSize * 0.65
            text = MusGlyphs.fz.code
        }

        // Draws the pppp glyph and puts the extra p or pp after it, 4 × 0.77 font sizes further
        // right.
        text == "ppppp" || text == "pppppp" -> {
            val y = if (dir.staff > 1 && dir.staff <= staffOffset.size) ldir.y + staffOffset[dir.staff - 1] else ldir.y
            addToGroup(DrawItemText(MusGlyphs.pppp.code, item.x, y, item.fontSize), measGroup)
            item.x += item.fontSize * 0.77 * 4 //pppp
            text = when(text) {
                "ppppp" -> MusGlyphs.p.code
                else -> MusGlyphs.pp.code
            }
        }

        text == "fffff" || text == "ffffff" -> {
            val y = if (dir.staff > 1 && dir.staff <= staffOffset.size) ldir.y + staffOffset[dir.staff - 1] else ldir.y
            addToGroup(DrawItemText(MusGlyphs.ffff.code, item.x, y, item.fontSize), measGroup)
            item.x += item.fontSize * 0.53 * 4 //ffff
            text = when(text) {
                "fffff" -> MusGlyphs.f.code
                else -> MusGlyphs.ff.code
            }
        }

        text == "rf" -> {
            //todo: combine r and f to one DrawItemText with color
            val item2 = DrawItemText("r", item.x, item.y, item.fontSize)
            item2.bold = true
            item2.italic = true
            addToGroup(item2, measGroup)
            item.x += item.fontSize * 0.25
            text = MusGlyphs.f.code
        }

        // Any other text is looked up as a MusGlyphs constant name. An unknown name makes text
        // null, so no text item is drawn.
        text != null -> {
            try {
                text = MusGlyphs.valueOf(text).code
            } catch (e: Exception) {
                text = null
            }
        }

    }

    // Typed directions whose text could not be resolved are logged here rather than drawn.
    if (dir.type != null && text == null) {
        Logger.getInstance().e(TAG, "Todo to draw dirs: " + dir.type + " text:" + dir.text)
    }
    // With no text the box is 2.5 lineH wide; otherwise it is the measured text width plus one
    // lineH. Centered text moves the box left by half its width less half a lineH.
    if (dir.enclosure != null) {
        val enclosureWidth = when(text) {
            null -> prop.lineH * 2.5
            else -> TextMeasure.measureText(text, item.fontSize) + prop.lineH
        }
        var enclosureX = item.x
        if (align == DrawItemText.Align.Center) {
            enclosureX -= enclosureWidth/2 - prop.lineH/2
        }
        // The enclosure top sits a fifth of the font size above the text y.
        drawEnclosure(this, measGroup, dir.enclosure, enclosureX, item.y - item.fontSize/5, enclosureWidth, item.fontSize)
    }

    if (text != null) {
        item.text = text
        addToGroup(item, measGroup)
    }
}

/**
 * Square and rectangle share one box, offset half a lineH left and 2 lineH up. A circle ignores
 * width and height and uses a fixed 0.7 lineH radius. Unknown shapes are logged and nothing is
 * added.
 */
private fun drawEnclosure(
    line: DrawScoreLine, group: DrawGroup, shape: String, x: Double, y: Double,
    width: Double, height: Double
) {
    var item: DrawItem? = null

    when (shape) {
        "square", "rectangle" -> {
            item = DrawItemRect(MusRect(x - line.prop.lineH/2, y - line.prop.lineH*2.0, width, height))
        }
        "circle" -> {
            item = DrawItemCircle(x + line.prop.lineH * 0.3, y - line.prop.lineH*0.5, line.prop.lineH * 0.7)
        }
        else -> {
            Logger.getInstance().e(TAG, "Todo to draw dir enclosure:$shape")
            return
        }
    }

    if (item!= null) {
        line.addToGroup(item, group)
    }
}

/**
 * Draw Pedal Lines
 */
private fun drawPedalLines(line: DrawScoreLine, group: DrawGroup, dir: MeasureDir) {
    // Same y scaling as drawDir. Here the staff offset is added for any staff above 1 whenever
    // staffOffset is non-empty.
    var y = dir.param.y * 0.1 * line.prop.lineH
    if (dir.staff > 1 && line.staffOffset.isNotEmpty()) {
        y += line.staffOffset[dir.staff - 1]
    }
    var x = dir.x1 ?: dir.param.x
    // "change" draws a small inverted V, 6 units wide and 8 high, and the line continues from its
    // right end. Otherwise a label advances x by 30, or an 8-unit vertical tick marks the start.
    if (dir.text == "change") {
        line.addToGroup(DrawItemLine(x, y, x + 3, y - 8), group)
        line.addToGroup(DrawItemLine(x + 3, y - 8, x + 6, y), group)
        x += 6.0
    } else {
        if (dir.str != null) {
            line.addToGroup(DrawItemText(dir.str, x, y + 3, line.prop.lineH*1.7), group)
            x += 30.0
        } else {
            line.addToGroup(DrawItemLine(x, y - 8, x, y), group)
        }
    }
    // The horizontal line runs only when stopx is set, ending at x2 if present, else at stopx.
    if (dir.stopx != null) {
        val x2 = dir.x2 ?: dir.stopx
        line.addToGroup(DrawItemLine(x, y, x2!!, y), group)
    }
}
