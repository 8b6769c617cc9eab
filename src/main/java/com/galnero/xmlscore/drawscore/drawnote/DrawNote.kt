/*
 * Turns one measure note into draw items: a rest or note heads with accidentals, dots, parentheses
 * and head text, then ledger lines, stem, grace slash, beams or flag, pair markings, articulations
 * and lyrics. drawNote is the entry point. It adds a "note" group placed at note.x to the measure
 * group, then either calls drawRest or gives each chord element its own "elem" group at that
 * element's y, followed by drawMoreLines, drawStem and drawBeams or drawTail. lineToY converts
 * staff line numbers to y, and useLineY (the y of the rest or of the first head) is passed on to
 * the stem, beam, tail and articulation code. Lyrics go straight into the measure group rather
 * than the note group.
 */
package com.galnero.xmlscore.drawscore.drawnote

import app.logging.Logger
import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemCircle
import com.galnero.xmlscore.drawscore.DrawItemLine
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScoreBase
import com.galnero.xmlscore.model.AccType
import com.galnero.xmlscore.model.MeasureNote
import com.galnero.xmlscore.model.NoteBeam
import com.galnero.xmlscore.model.NoteElem
import com.galnero.xmlscore.model.NoteLyric
import com.galnero.xmlscore.model.NotePair
import com.galnero.xmlscore.model.NoteStem
import com.galnero.xmlscore.model.PairType
import com.galnero.xmlscore.model.StemType
import com.galnero.xmlscore.music.MusGlyphs
import com.galnero.xmlscore.music.getBelongNote
import com.galnero.xmlscore.music.getHead
import com.galnero.xmlscore.music.getMoreLineId
import com.galnero.xmlscore.music.trackId
import com.galnero.xmlscore.util.colorValue
import com.galnero.xmlscore.view.IScoreView

/**
 * Log tag for errors about bad beam indices, unknown note heads and pair types that are not drawn.
 */
private const val TAG = "xmlScore.drawNote"

/**
 * Draws each beam as a thick line starting at this note's stem x. The end x comes from the note at
 * index n2 when it is set, otherwise from beam.x2, and is made relative to this note's group.
 * Returns at once when the note has no elems or no stem.
 */
private fun drawBeams(base: DrawScoreBase, moveg: DrawGroup, notes: List<MeasureNote>, note: MeasureNote, beams: List<NoteBeam>,
                      baseY: Double, size: Double, unitSize: Double) {
    val elems = note.elems ?: return
    val stem = note.stem ?: return
    val up = stem.stemType == StemType.up
    // Starts at the stem x, shifted left by 0.5 and right by stem.x when that is present.
    val x1 = getStemX(base, note, size) - 0.5 + (stem.x ?: 0.0)
    // Beams on normal notes are 0.45 unit thick; beams on grace or cue notes are 0.3 unit thick.
    val width = if (note.grace == null && !note.cue) unitSize * 0.45 else unitSize * 0.3
    for (beam in beams) {
        // Beam y values are stored in tenths of unitSize; for example y1 = 20 with unitSize 10
        // gives baseY + 20.
        val y1 = beam.y1 * unitSize / 10 + baseY
        // When beam.up2 is null, the note's own stem direction decides: up adds 0.6 size, down
        // adds 0.1 unit. Subtracting note.x turns absolute x values into this note group's
        // coordinates.
        val off = (if (beam.up2 ?: up) size * 0.6 else unitSize * 0.1) - note.x
        var x2: Double
        val n2 = beam.n2
        if (n2 != null) {
            // An out-of-range index logs an error and returns, so any later beams of this note are
            // also skipped.
            if (n2 >= notes.size) {
                Logger.instance().error(TAG, "error for beam note: $n2/${notes.size}")
                return
            }
            val other = notes[n2]
            if (other.stem?.x != null) {
                // Ends on the other note's shifted stem, expressed relative to this note.
                x2 = other.x + other.stem!!.x!! - note.x
            } else {
                x2 = off + other.x
            }
            // A beam running from a normal note to a cue note ends 0.3 unit earlier.
            if (!note.cue && other.cue) {
                x2 -= unitSize * 0.3
            }
        } else {
            // Here note.x cancels the -note.x inside off, leaving the stem-side offset plus
            // beam.x2.
            x2 = off + (note.x + (beam.x2 ?: 0.0))
        }
        val y2 = beam.y2 * unitSize / 10 + baseY
        val line = DrawItemLine(x1, y1, x2, y2, width)
        // Tagged with the belong-note id of the first elem, or of "none" when there are no elems.
        base.addToGroup(line, moveg, listOf(getBelongNote(elems.firstOrNull()?.id ?: "none")))
    }
}

/** draw augmentation dots of the note at dotY */
private fun drawDots(base: DrawScoreBase, moveg: DrawGroup, note: MeasureNote, head: String?, dotx: Double?,
                     dotY: Double, size: Double) {
    // Dots start 1.4 lineH right of the head, with extra room for circle-x heads and for note
    // types of 1 or below, then step 0.6 lineH apart. For example, with lineH 10, a type-1 note
    // with two dots gets dots at x 19 and 25, plus dotx.
    if (note.dots <= 0) return
    var x = base.prop.lineH * 1.4f
    if (head == "circle-x") {
        x += base.prop.lineH * 0.3f
    } else if (note.type == 1) {
        x += base.prop.lineH * 0.5f
    } else if (note.type < 1) {
        x += base.prop.lineH * 1.1f
    }
    if (dotx != null) {
        x += dotx
    }
    // The staccato glyph is reused as the augmentation dot.
    val txt = MusGlyphs.ART_staccato.code
    for (i in 0 until note.dots) {
        val t = DrawItemText(txt, x, dotY, size)
        base.addToGroup(t, moveg)
        x += base.prop.lineH * 0.6f
    }
}

/**
 * Places head text right of the head, lineH/4 down, shifted 0.4 lineH for types of 2 and above or
 * 0.6 lineH for lower types. Types up to 2 get a white circle and black text, type 3 gets black
 * text only, and types of 4 and above keep white text.
 */
private fun drawHeadText(base: DrawScoreBase, moveg: DrawGroup, note: MeasureNote, text: String, x: Double, size: Double) {
    val y = base.prop.lineH / 4
    val move = if (note.type >= 2) 0.4f else 0.6f
    val x2 = x + base.prop.lineH * move
    var txtColor = -1 // white
    if (note.type < 4) {
        if (note.type <= 2) { // white circle under the text
            val t2 = DrawItemCircle(x2 + 2.5, -0.5, 3.8)
            t2.fill = -1
            base.addToGroup(t2, moveg)
        }
        txtColor = -16777216 // black
    }
    val t = DrawItemText(text, x2, y, size * 0.4f)
    t.color = txtColor
    base.addToGroup(t, moveg)
}

/**
 * Draws each lyric as plain text into the given group. Text is skipped when empty, and begin or
 * middle syllables get " -" appended. Font size is fontSize (22 by default) × 0.1 × lineH, so
 * lineH 10 gives 22.
 */
fun DrawScoreBase.drawLyrics(measGroup: DrawGroup, lyrics: List<NoteLyric>, staff: Int, trackIds: String, yOff: Double = 0.0) {
    val base = this
    // staffOffset is indexed by staff - 1. Staff 1, or a staff past the offset list, gets no
    // offset.
    var y = if ((staff > 1 && staff <= base.staffOffset.size)) yOff + base.staffOffset[staff - 1] else yOff
    // In jianpu mode with a sing mode other than Normal, a different font name is chosen.
    val singMode = base.prop.jianpu && (base.prop.jianpuSingMode != IScoreView.JianpuSingMode.Normal)
    val fontType = if (singMode) "方正黑体" else "方正楷体"
    for (lyric in lyrics) {
        val nextSyllabic = lyric.syllabic == "begin" || lyric.syllabic == "middle"
        var text = lyric.text
        if (nextSyllabic) text += " -"
        if (text.isNotEmpty()) {
            val size = (lyric.param.fontSize ?: 22.0) * 0.1 * base.prop.lineH
            val t = DrawItemText(text, lyric.param.x, y + lyric.param.y * base.prop.lineH, size)
            t.fontName = fontType
            // Bold when the first or last character has a code above 256; text is non-empty here,
            // so both indices are valid.
            t.bold = text[0] > 256.toChar() || text.last() > 256.toChar()
            t.glyph = false
            if (lyric.param.fill != null) {
                t.color = lyric.param.fill!!.colorValue()
            }
            // Any align other than "left" centers the text and moves it half a lineH right, plus
            // another half lineH for hyphenated syllables.
            if (lyric.align != "left") {
                t.align = DrawItemText.Align.Center
                t.x += base.prop.lineH * 0.5
                if (nextSyllabic) {
                    t.x += base.prop.lineH * 0.5
                }
            }
            base.addToGroup(t, measGroup, listOf(trackIds))
        }
    }
}

/**
 * Rests get no ledger lines. Ledger lines are drawn for the first and last chord elems. If a chord
 * crosses staves, the two elems on either side of the first staff change are also handled.
 */
private fun drawMoreLines(base: DrawScoreBase, moveg: DrawGroup, note: MeasureNote, defLinesMap: Map<Int, Int>?) {
    if (note.rest != null) return
    val elems = note.elems
    if (elems == null || elems.isEmpty()) return
    val e1 = elems.first()
    val e2 = elems[elems.size - 1]
    getMoreLines(base, moveg, note, e1, defLinesMap)
    getMoreLines(base, moveg, note, e2, defLinesMap)
    //in the middle of chord, also get more lines for top and bottom notes of each staff
    val midStaff = e1.staff ?: note.staff
    for (i in 0 until elems.size) {
        val staff = elems[i].staff ?: note.staff
        if (staff != midStaff) { //staff changes inside the chord
            // The i > 1 and i < size - 1 checks skip elems already handled as first or last. Only
            // the first staff change is handled, because the loop returns after it.
            if (i > 1) getMoreLines(base, moveg, note, elems[i - 1], defLinesMap)
            if (i < elems.size - 1) getMoreLines(base, moveg, note, elems[i], defLinesMap)
            return
        }
    }
}

/**
 * draw note to measure group,
 * trackIdx is added to the staff or hand of the note to get its track id
 */
fun DrawScoreBase.drawNote(measGroup: DrawGroup, notes: List<MeasureNote>, note: MeasureNote, unitSize: Double,
             defLinesMap: Map<Int, Int>?, trackIdx: Int) {
    val base = this
    val x = note.x
    // size scales every glyph of the note: 1.2 unit for grace notes, 1.4 for cue notes and 2 for
    // others.
    val size = when {
        note.grace != null -> unitSize * 1.2
        note.cue -> unitSize * 1.4 // smaller for cue notes
        else -> unitSize * 2
    }
    var staffOrHand = note.hand ?: note.staff
    // The track id counts from trackIdx plus hand (or staff) minus 1; for example, trackIdx 3 with
    // staff 2 gives trackId(4).
    var thisTrackId = trackId(trackIdx + staffOrHand - 1)
    // All child items use x relative to this group, which sits at note.x.
    val moveg = DrawGroup(x, 0.0, "note")
    if (note.color != null) {
        moveg.color = note.color!!.colorValue()
    }
    // These ids tag the note group; grace and rest notes get extra marker ids.
    val hashIds = mutableListOf(note.id, thisTrackId)
    if (note.grace != null) hashIds.add("grace")
    if (note.rest != null) hashIds.add("restNoteId")
    base.addToGroup(moveg, measGroup, hashIds) //belong to sub measure group

    //y of the rest or of the first note head
    var useLineY = 0.0
    // Hidden notes draw no rest or heads, but articulations and lyrics are still drawn with
    // useLineY 0.
    if (!note.hide && note.rest != null) {
        useLineY = drawRest(base, moveg, note, size, unitSize)
    } else if (!note.hide && note.elems != null) {
        val elems = note.elems!!
        // useLineY uses note.staff even when the first elem sets its own staff.
        useLineY = base.lineToY(elems[0].line, note.staff, unitSize)
        //draw note head
        for (elem in elems) {
            //change trackId for the hand or staff of the elem
            if (elem.hand != null) thisTrackId = trackId(trackIdx + elem.hand!! - 1)
            else if (elem.staff != null) {
                // staffOrHand and thisTrackId carry over to later elems and to the lyrics below.
                staffOrHand = elem.staff!!
                thisTrackId = trackId(trackIdx + staffOrHand - 1)
            }
            val elemY = base.lineToY(elem.line, elem.staff ?: note.staff, unitSize)
            val elemHashIds = mutableListOf(elem.id ?: "none", thisTrackId)
            if (elem.tied == "end") {
                elemHashIds.add("tieEndId")
            }
            // The elem group sits at the head's y, so heads, dots and accidentals inside it are
            // drawn around y 0.
            val elemGroup = DrawGroup(0.0, elemY, "elem")
            if (elem.alter != null) {
                val alter = elem.alter
                val blackKeyColor = base.prop.scoreSettings.blackKeyColor
                // Altered pitches take the black-key color when one is configured. For a
                // single-elem note the whole note group, stem included, takes it too.
                if ((alter == null || alter != 0) && blackKeyColor != null) {
                    elemGroup.color = blackKeyColor
                    if(elems.size == 1)
                        moveg.color = blackKeyColor
                }
            }
            base.addToGroup(elemGroup, moveg, elemHashIds)
            if (elem.pairs != null) //pairs are drawn at the y of the elem
                drawWxpPairs(base, moveg, note, elem.pairs!!, elemY, unitSize)
            if (elem.head != "none") {
                // elem.x is stored in tenths of unitSize.
                val x2 = ((elem.x ?: 0.0) * 0.1 * unitSize)
                drawNoteHead(base, elemGroup, note, elem, x2, size)
                // Even line numbers lie on staff lines, so the dot moves 5 down for a positive
                // voice and 5 up otherwise to sit in a space; odd lines keep 0.
                val dotY = if (elem.line % 2 == 0) {
                    val v = note.v ?: 0
                    if (v > 0) 5.0 else -5.0
                } else 0.0
                drawDots(base, elemGroup, note, elem.head, elem.dotx, dotY, size)
                if (elem.acc != null) {
                    // The accidental sits 0.45 size left of the head, plus its own x offset.
                    var accX = x2 - size * 0.45
                    val acc = elem.acc!!
                    if (acc.x != null) accX += acc.x!!
                    var type = acc.accType
                    // A triple accidental is drawn as a single glyph 1.5 unit further left,
                    // followed by a double glyph at the normal place.
                    if (type == AccType.TripleSharp) {
                        //draw one sharp first
                        val txt = MusGlyphs.accCode(AccType.Sharp)
                        if (txt != null) {
                            val t = DrawItemText(txt, accX - 1.5 * unitSize, 0.0, size)
                            base.addToGroup(t, elemGroup)
                        }
                        type = AccType.DoubleSharp
                    } else if (type == AccType.TripleFlat) {
                        //draw one flat first
                        val txt = MusGlyphs.accCode(AccType.Flat)
                        if (txt != null) {
                            val t = DrawItemText(txt, accX - 1.5 * unitSize, 0.0, size)
                            base.addToGroup(t, elemGroup)
                        }
                        type = AccType.DoubleFlat
                    }
                    // Double accidentals move 0.4 unit further left and cautionary ones move 1.4
                    // unit further left. If no glyph is found for the type, nothing is drawn.
                    if (type == AccType.DoubleFlat || type == AccType.DoubleSharp) {
                        accX -= unitSize * 0.4
                    } else if (type.isCaution()) {
                        accX -= unitSize * 1.4
                    }
                    val txt = MusGlyphs.accCode(type)
                    if (txt != null) {
                        val t = DrawItemText(txt, accX, 0.0, size)
                        base.addToGroup(t, elemGroup)
                    }
                }
                // Parentheses are drawn at 0.8 size, half a unit up. The left one is one unit left
                // of the head, or two units when there is an accidental; the right one is 1.3
                // units right.
                if (elem.parentheses == true) { //head parentheses for cautionary
                    val y = -unitSize/2
                    var x1 = x2 - unitSize
                    if(elem.acc !=null) x1 -= unitSize
                    val s = size * 0.8
                    base.addToGroup(DrawItemText("(", x1, y, s), elemGroup)
                    base.addToGroup(DrawItemText(")", x2 + unitSize * 1.3, y, s), elemGroup)
                }
            }
        }
        // Ledger lines are drawn only after all heads, with the whole chord known.
        drawMoreLines(base, moveg, note, defLinesMap)
        //draw stem, tails, beams
        val stem = note.stem
        if (stem != null) {
            drawStem(base, moveg, note, stem, useLineY, size, unitSize)
            // The grace slash is a diagonal 1.4 unit wide and 1 unit high. It rises to the right
            // on up stems and falls to the right on down stems.
            if (note.grace?.slash == true) {
                val x1 = unitSize * 0.4
                val line = if (stem.stemType == StemType.up) {
                    val y2 = useLineY - unitSize * 0.8
                    DrawItemLine(x1, y2, x1 + unitSize * 1.4, y2 - unitSize * 1.0)
                } else {
                    val y2 = useLineY + unitSize * 0.5
                    DrawItemLine(x1, y2, x1 + unitSize * 1.4, y2 + unitSize * 1.0)
                }
                base.addToGroup(line, moveg)
            }
            // Beams take precedence; a flag is drawn only for unbeamed notes with type above 4.
            if (note.beams != null) {
                drawBeams(base, moveg, notes, note, note.beams!!, useLineY, size, unitSize)
            } else if (!note.inbeam && note.type > 4) {
                drawTail(base, moveg, note, useLineY, size, unitSize)
            }
        }
    }
    //draw arts
    var artPairOff = 0.0
    val chord = note.elems
    // Articulations shift by the first elem's x only for chords of more than one elem.
    if (chord != null && chord.size > 1 && chord[0].x != null) { //offset arts by the x of the first chord elem
        artPairOff += chord[0].x!!
    }
    base.drawArts(moveg, note, artPairOff, useLineY, size)
    //draw lyrics into measure group directly
    if (note.lyrics != null) {
        // Lyrics are added to the measure group, tagged with the track id left by the last elem.
        base.drawLyrics(measGroup, note.lyrics!!, note.staff, thisTrackId, 0.0)
    }
}

/**
 * Returns without drawing anything, head text included, when no glyph is found. x and circle-x
 * heads move 0.15 size right for up stems and down stems respectively.
 */
private fun drawNoteHead(base: DrawScoreBase, moveg: DrawGroup, note: MeasureNote, elem: NoteElem, x1: Double, size: Double) {
    val txt = glyphOfElem(note, elem) ?: return
    var x = x1
    if (elem.head == "x" && note.stem?.stemType == StemType.up
            || (elem.head == "circle-x" && note.stem?.stemType == StemType.down)) {
        x += 0.15 * size // shift the head to the right
    }
    val t = DrawItemText(txt, x, 0.0, size)
    // Inverted, arrow down and fa heads are rotated 180 degrees and moved 0.5 size right and 0.25
    // size up.
    if(elem.head?.contains("inverted") ==true ||
        elem.head == "arrow down" || elem.head == "arrow down_n" || elem.head == "fa" || elem.head == "fa_n"){
        t.x += size * 0.5
        t.y -= size * 0.25
        t.rotate = 180.0
    }
    base.addToGroup(t, moveg, listOf(getHead(elem.id)))

    // A slashed head gets a 2-wide line rising left to right across it; a back slashed head gets
    // the mirrored line.
    if (elem.head == "slashed" || elem.head == "slashed_n") {
        val line = DrawItemLine(x - 3, size * 0.3, x + size * 0.7, -size * 0.3, 2.0)
        base.addToGroup(line, moveg)
    } else if (elem.head == "back slashed" || elem.head == "back slashed_n") {
        val line = DrawItemLine(x - 3, -size * 0.3, x + size * 0.7, size * 0.3, 2.0)
        base.addToGroup(line, moveg)
    }
    if (elem.headtext != null) {
        // Head text uses the unshifted x1, so it ignores the x-head shift.
        drawHeadText(base, moveg, note, elem.headtext!!, x1, size)
    }
}

/** draw note rest, return y of the rest line */
private fun drawRest(base: DrawScoreBase, moveg: DrawGroup, note: MeasureNote, size: Double, unitSize: Double): Double {
    val rest = note.rest ?: return 0.0
    val restY = base.lineToY(rest.line, note.staff, unitSize)
    val x0 = 0.0
    // Each rest type has its own vertical offset from its line; for example, an eighth rest is
    // raised half a lineH.
    val y = when (note.type) {
        1 -> restY - base.prop.lineH * 0.05
        8 -> restY - base.prop.lineH / 2
        16, 32 -> restY + base.prop.lineH / 2
        64 -> restY + base.prop.lineH * 1.5
        128 -> restY + base.prop.lineH * 1.5
        else -> restY
    }
    var x1 = x0
    // 16th, 32nd and 64th rests move half a lineH left; 128th rests move a full lineH left.
    if (note.type == 16 || note.type == 32 || note.type == 64) {
        x1 -= base.prop.lineH / 2
    } else if (note.type == 128) {
        x1 -= base.prop.lineH
    }
    val txt = MusGlyphs.restNode(note.type)
    if (txt != null) {
        base.addToGroup(DrawItemText(txt, x1, y, size), moveg)
    }
    //draw ledger lines after rest glyphs
    val h = rest.line
    // Dots for a rest on an even line go up to line h+1. With unitSize 10 and h = 0, restY is 20
    // and the dots sit at 15.
    val y2 = base.lineToY(rest.line  + ( if(h%2 == 0) 1 else 0), note.staff, unitSize)
    if (note.type < 4) {
        val h0 = if (note.type == 2 && (h > 4 || h < -4 || h % 2 != 0)) { //half rest
            y
        } else if (note.type == 1 && (h > 2 || h < -6 || h % 2 != 0)) { //whole rest
            y - base.prop.lineH
        } else 0.0
        if (h0 != 0.0) {
            val x3 = x1 - base.prop.lineH * 0.3
            val x4 = x1 + base.prop.lineH * 1.5
            base.addToGroup(DrawItemLine(x3, h0, x4, h0), moveg)
        }
    }
    drawDots(base, moveg, note, rest.head, rest.dotx, y2, size)
    if (rest.pairs != null) //pairs are drawn at the y of the rest glyph
        drawWxpPairs(base, moveg, note, rest.pairs!!, y, unitSize)
    // Returns the unadjusted restY, not the glyph y, for use as useLineY.
    return restY
}

/**
 * Stem width is unitSize × 0.1 × the stemW setting (default 1); for example, unitSize 10 with
 * stemW 1.5 gives 1.5.
 */
private fun drawStem(base: DrawScoreBase, moveg: DrawGroup, note: MeasureNote, stem: NoteStem, baseY: Double, size: Double, unitSize: Double) {
    val e0 = note.elems ?: return
    val e1 = e0[0]
    val e2 = e0[e0.size - 1]
    val w = unitSize * 0.1
    val ww = base.prop.drawSettings?.stemW ?: 1.0
    val b1 = (w * ww)

    var x = getStemX(base, note, size)
    // Up stems start 0.5 above the first elem and down stems start 0.5 below the last elem. Some
    // head shapes shift the start by 0.4 unit.
    val y1 = if (stem.stemType == StemType.up) {
        var y = base.lineToY(e1.line, e1.staff ?: note.staff, unitSize) - 0.5
        if (e1.head == "x" || e1.head == "slash" || e1.head == "inverted triangle" || e1.head == "inverted triangle_n"
                || e1.head == "arrow down" || e1.head == "arrow down_n"
        ) {
            y -= unitSize * 0.4
        } else if (e1.head == "triangle" || e1.head == "triangle_n") {
            y += unitSize * 0.4
        }
        y
    } else {
        var y = base.lineToY(e2.line, e2.staff ?: note.staff, unitSize) + 0.5
        if (e2.head == "x" || e2.head == "slash" || e2.head == "triangle" || e2.head == "triangle_n") {
            y += unitSize * 0.4
        }
        y
    }
    // stem.y is in tenths of unitSize from baseY. Without it, the stem ends 3 units past the
    // opposite end elem.
    var y2 = if (stem.y != null) {
        baseY + stem.y!! * unitSize / 10
    } else if (stem.stemType == StemType.up) {
        base.lineToY(e2.line, e2.staff ?: note.staff, unitSize) - unitSize * 3
    } else {
        base.lineToY(e1.line, e1.staff ?: note.staff, unitSize) + unitSize * 3
    }

    // Without stem.x the stem is one vertical line. With stem.x it is moved over and extended by a
    // fixed 25 (up) or 15 (down), and branch lines join it to each head.
    if (stem.x == null) {
        //draw main stem line
        val line = DrawItemLine(x, y1, x, y2, b1)
        base.addToGroup(line, moveg, listOf(getBelongNote(e1.id ?: "none")))
    } else {
        x += stem.x!!
        if (stem.stemType == StemType.up) {
            val line = DrawItemLine(x, y1 - 25, x, y2, b1)
            base.addToGroup(line, moveg)
        } else {
            val line = DrawItemLine(x, y1 + 15, x, y2, b1)
            base.addToGroup(line, moveg)
        }
    }

    //draw chord stem line
    for (i in 0 until e0.size) {
        val e = e0[i]
        val x1 = e.x ?: 0.0
        if (stem.x != null) {
            if (stem.stemType == StemType.up) {
                val y3 = if (e.line == e1.line) y1 else base.lineToY(e.line, e1.staff
                        ?: note.staff, unitSize)
                val line = DrawItemLine(x, y1 - 25, x1, y3, b1)
                base.addToGroup(line, moveg)
            } else {
                val y3 = if (e.line == e2.line) y1 else base.lineToY(e.line, e2.staff
                        ?: note.staff, unitSize)
                val line = DrawItemLine(x, y1 + 15, x1, y3, b1)
                base.addToGroup(line, moveg)
            }
        } else if (x1 > 15 || x1 < -15) {
            val y3 = (y1 + y2) / 2
            val line = DrawItemLine(x, y3, x + x1, y1, b1)
            base.addToGroup(line, moveg)
        }
    }
}

/**
 * The flag glyph is placed at baseY plus stem.y (in tenths) and moved 1.7 size down for up stems
 * or up for down stems. Nothing is drawn if there is no glyph for the type.
 */
private fun drawTail(base: DrawScoreBase, moveg: DrawGroup, note: MeasureNote, baseY: Double, size: Double, unitSize: Double) {
    val stem = note.stem ?: return
    val y0 = (stem.y ?: 0.0) * unitSize / 10
    val y = if (stem.stemType == StemType.up)
        y0 + baseY + 1.7 * size else y0 + baseY - 1.7 * size
    val code = MusGlyphs.tailCode(note.type, stem.stemType == StemType.up)
    if (code != null) {
        val t = DrawItemText(code, 0.0, y, size)
        val firsElem = note.elems?.firstOrNull()
        base.addToGroup(t, moveg, listOf(getBelongNote( firsElem?.id ?: "none")))
    }
}

/** draw pairs of a note elem or rest at baseY */
private fun drawWxpPairs(base: DrawScoreBase, moveg: DrawGroup, note: MeasureNote, pairs: List<NotePair>, baseY: Double, unitSize: Double) {

    // Sends each pair to its drawer by type. Unknown types are logged and skipped.
    for (pair in pairs) {
        if (pair.pairType == PairType.slur || pair.pairType == PairType.tied) {
            var slurY = baseY
            // Upward slurs start from the last elem's y on note.staff instead of baseY.
            if(pair.up && note.elems != null && pair.pairType == PairType.slur){
                slurY = base.lineToY(note.elems!!.last().line, note.staff, unitSize)
            }
            base.drawSlur(moveg, pair, note.stem?.stemType == StemType.up, slurY)
        } else if (pair.pairType == PairType.tuplet) {
            base.drawTuplet(moveg, pair, baseY, false)
        } else if (pair.pairType == PairType.slide) {
            base.drawSlide(moveg, pair, baseY)
        } else if (pair.pairType == PairType.tremolo) {
            // A tremolo draws num strokes, none when num is null, each 0.7 unit lower and 0.4 unit
            // thick. With unitSize 10, baseY 0, y1 0 and num 3, the strokes sit at y -8, -1 and 6.
            val tremNum = pair.num ?: 0
            var x1 = pair.x1 * unitSize / 10 + unitSize
            var x2 = pair.x2 * unitSize / 10 - unitSize * 0.3
            // Whole notes move the strokes one unit further right.
            if (note.type == 1) {
                x1 += unitSize
                x2 += unitSize
            }
            //y default at minus 1.5 unitSize
            val y1 = baseY - 1.5 * unitSize + pair.y1 * unitSize / 10
            val y2 = baseY - 1.5 * unitSize + pair.y2 * unitSize / 10
            for (i in 1..tremNum) {
                val line = DrawItemLine(x1, y1 + i * unitSize * 0.7, x2, y2 + i * unitSize * 0.7, unitSize * 0.4)
                base.addToGroup(line, moveg, listOf("grace"))
            }

        } else if (pair.pairType == PairType.wavyLine || pair.pairType == PairType.glissando) {
            base.drawWaveLine(moveg, pair, baseY)
        } else {
            Logger.instance().error(TAG, "Todo to draw note pairs:" + pair.pairType)
        }
    }
}

/** draw ledger lines above or below the staff for the note elem */
private fun getMoreLines(base: DrawScoreBase, moveg: DrawGroup, note: MeasureNote, elem: NoteElem, defLinesMap: Map<Int, Int>?) {
    // Uses the staff's line count, 5 by default; a staff with 0 lines gets no ledger lines.
    val staff = elem.staff ?: note.staff

    val lineCount = defLinesMap?.get(staff) ?: 5
    if(lineCount == 0)
        return
    val above = elem.line > lineCount
    // Ledger line count from the line number: 6 or 7 gives 1 and 8 gives 2 above; -6 gives 1
    // below. Lines within ±lineCount give 0.
    val moreNum = if (elem.line > lineCount) {
        (elem.line - 6) / 2 + 1
    } else if (elem.line >= -lineCount) {
        0
    } else {
        (-elem.line - 6) / 2 + 1
    }
    if (moreNum == 0) return
    val staffOff = if ((staff > 1 && staff <= base.staffOffset.size)) {
        base.staffOffset[staff - 1]
    } else 0.0
    var x1 = elem.x ?: 0.0
    // Ledger length is 1.8 lineH for whole notes and longer, 1.2 for grace or cue notes and 1.5
    // otherwise. An "arrow up" head gets a line from 0.7 left to 1.0 right.
    var x2 = if ((note.grace == null && !note.cue) && note.type <= 1) { // for whole notes and longer
        x1 + base.prop.lineH * 1.8
    } else if (note.grace != null || note.cue) {
        x1 + base.prop.lineH * 1.2
    } else if (elem.head == "arrow up") {
        val end = x1 + base.prop.lineH * 1.0
        x1 -= base.prop.lineH * 0.7
        end
    } else {
        x1 + base.prop.lineH * 1.5
    }

    val belongNote = note.elems?.firstOrNull()?.id?.let {getBelongNote(it)} ?: "none"
    val ids = listOf(getMoreLineId(elem.id), belongNote)
    for (i in 0 until moreNum) {
        // lineIndex counts staff lines from the top one (index 0). Lines above use -moreNum to -1,
        // and lines below start at 5, so y = lineIndex × lineH + the staff offset.
        val lineIndex = if (above) i - moreNum else i + 5
        val y = lineIndex * base.prop.lineH + staffOff
        //adjust x1, x2 by other notes
        var a1 = x1 - base.prop.lineH * 0.2
        var a2 = x2
        for (other in note.elems!!) { //find other note in line of lineIndex
            if (other.line != -(lineIndex * 2 - 4))
                continue
            val otherX = other.x ?: 0.0
            // A far elem gets its own 1.8 lineH line. A near one widens the shared line left (x <
            // -2) or right (x > 2), and the first near match ends the search.
            if (otherX < -15 || otherX > 20) {
                //other note is far away, draw its own line
                a1 = otherX - base.prop.lineH * 0.2
                a2 = a1 + base.prop.lineH * 1.8
                base.addToGroup(DrawItemLine(a1, y, a2, y), moveg, ids)
                continue
            }
            if (otherX < -2) {
                a1 = otherX - base.prop.lineH * 0.2
            } else if (otherX > 2) {
                a2 = otherX + base.prop.lineH * 1.5
            }
            break
        }

        val line = DrawItemLine(a1, y, a2, y)
        base.addToGroup(line, moveg, ids)
    }
}

private fun glyphOfElem(note: MeasureNote, elem: NoteElem): String? {
    // An explicit head name is looked up by name; an unknown name is logged and returns null, so
    // no head is drawn.
    return if (elem.head != null) {
        val code = MusGlyphs.noteHead(elem.head!!)
        if (code == null) {
            Logger.instance().error(TAG, "todo to draw notehead: " + elem.head)
        }
        code
    } else {
        // Otherwise the type picks the glyph, falling back to a double whole for types below 1 and
        // a quarter head for others.
        var h = MusGlyphs.noteHead(note.type.toString())
        if (h == null) {
            h = if (note.type < 1) MusGlyphs.NoteDoubleWhole.code else MusGlyphs.Note_4.code
        }
        h
    }
}

/** get stem x pos relative to the note head */
private fun getStemX(base: DrawScoreBase, note: MeasureNote, size: Double): Double {
    // Returns 0 when stem.x is set, because callers add stem.x themselves. Otherwise it returns
    // 0.06 lineH, plus 0.541 size for up stems; lineH 10 with size 20 gives 11.42.
    return if (note.stem?.x != null) {
        0.0
    } else {
        val por = base.prop.lineH * 0.06
        if (note.stem?.stemType == StemType.up) por + size * 0.541 else por
    }
}

fun DrawScoreBase.lineToY(line: Int, staff: Int, unitSize: Double): Double {
    val y = (4 - line) * unitSize / 2
    return if ((staff > 1 && staff <= staffOffset.size)) y + staffOffset[staff - 1] else y
}
