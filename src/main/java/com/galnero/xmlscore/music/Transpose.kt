/*
 * Flips stem directions, assigns accidental signs, and moves articulations, lyrics, top items and
 * tuplet brackets on measures that are already built. Every function changes the model objects in
 * place. autoBeamStem decides each stem from the average line of a note or of a whole beam group,
 * then calls setArtPos and setTupletPos, because both need the new stem and beam values. setAcc
 * works alone from a key signature count and the accidentals seen earlier in the measure. The two
 * line-wide placers scan measures m1 until m2 for extreme lines, then either shift items or
 * restore their orig values, so calling them again does not add up.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.model.AccType
import com.galnero.xmlscore.model.MeasureNote
import com.galnero.xmlscore.model.MusLine
import com.galnero.xmlscore.model.MusMeasure
import com.galnero.xmlscore.model.MusPart
import com.galnero.xmlscore.model.NoteAccidental
import com.galnero.xmlscore.model.NoteBeam
import com.galnero.xmlscore.model.PairType
import com.galnero.xmlscore.model.StemType

val linePosForFifths = listOf(0, 4, 1, 5, 2, 6, 3, 0, 4, 1, 5, 2, 6, 3, 0)
val halfToneForFifths = listOf(11, 6, 1, 8, 3, 10, 5, 0, 7, 2, 9, 4, 11, 6, 1)
/**
 * Alter 0 has no entry, so a lookup for it yields null, and setAcc then decides between a natural
 * sign and no sign.
 */
private val alterAccs = mapOf(-1 to AccType.Flat, -2 to AccType.DoubleFlat, -3 to AccType.TripleFlat, 1 to AccType.Sharp, 2 to AccType.DoubleSharp, 3 to AccType.TripleSharp)

/**
 * Single notes are handled first and beam groups second; in both passes a flip only happens when
 * the average line is on the opposite side of zero from the current stem.
 */
fun MusMeasure.autoBeamStem() {
    // Single notes: flip the stem when the note sits on the other side of the middle line
    for (note in notes) {
        if (note.inbeam || note.grace != null || note.stem == null || note.elems == null) continue
        val noteLine = getNoteLine(note)
        val stemType = note.stem!!.stemType
        if (stemType == StemType.up && noteLine > 0) {
            note.stem!!.stemType = StemType.down
            note.stem!!.y = 35.0
            note.setArtPos()
        }
        else if (note.stem!!.stemType == StemType.down && noteLine < 0) {
            note.stem!!.stemType = StemType.up
            note.stem!!.y = if (note.elems!!.size > 1)
                -35 - (note.elems!!.first().line - note.elems!!.last().line) * 5.0
            else -35.0
            note.setArtPos()
        }
    }
    // Beam groups: flip the whole group and recompute the beam and stem positions
    for ((index, note) in notes.withIndex()) {
        if (!note.inbeam || note.grace != null || note.stem == null || note.elems == null) continue
        if (note.beams.isNullOrEmpty() || index >= notes.size - 1) continue
        val beam = note.beams!!.last()
        // Only the note whose last beam has i == 0 drives a group; the other members are updated
        // below from that note's loop.
        if (beam.i > 0) continue
        val stemType= getStemType(this, note, beam, index)
        if (stemType == note.stem!!.stemType) continue
        // The beam width falls back to the x distance to note n2, then to 10, and gives the slope
        // alpha.
        val x2 = beam.x2 ?: beam.n2?.let { notes[it].x - note.x } ?: 10.0
        var alpha = (beam.y2 - beam.y1) / x2
        var offset = 0.0
        beam.n2?.let { n2 ->
            for (i in (index + 1)..n2) {
                val note2 = notes[i]
                if (!note2.inbeam || note2.elems.isNullOrEmpty()) continue
                val offset2 = if (stemType == StemType.up) {
                    if ((note2.elems!!.first().line - note.elems!!.last().line) * -5.0 < offset) (note2.elems!!.first().line - note.elems!!.last().line) * -5.0 else continue
                } else {
                    if ((note2.elems!!.last().line - note.elems!!.last().line) * -5.0 > offset) (note2.elems!!.last().line - note.elems!!.last().line) * -5.0 else continue
                }
                offset = offset2
            }
            offset = (if (stemType == StemType.up) -35.0 else 35.0) + offset
            offset = -beam.y1 - offset
            alpha = 0.0
        }
        note.beams!!.forEach { beam ->
            beam.y1 = -beam.y1 - offset
            beam.y2 = beam.y1 + (beam.x2 ?: beam.n2?.let { notes[it].x - note.x } ?: x2) * alpha
        }
        note.stem!!.stemType = stemType
        note.stem!!.y = beam.y1
        note.setArtPos()
        beam.n2?.let { n2 ->
            for (i in (index + 1)..n2) {
                val note2 = notes[i]
                if (!note2.inbeam || note2.stem == null || note2.elems == null) continue
                note2.stem!!.stemType = stemType
                // Each following stem ends on the beam line, corrected by its head's line distance
                // from the first note times 5.
                val y2 = beam.y1 + (note2.x - note.x) * alpha +
                         (note2.elems!!.last().line - note.elems!!.last().line) * 5.0
                note2.stem!!.y = y2
                note2.beams?.let { beams ->
                    val y3 = y2
                    beams.forEach { beam ->
                        beam.y1 = if (stemType == StemType.up)
                            // Secondary beams are stacked by their index i, 5 units apart for up
                            // stems and 8 for down stems.
                            y3 + beam.i * 5
                                  else y3 - beam.i * 8
                        beam.y2 = beam.y1 + (beam.x2 ?: beam.n2?.let { notes[it].x - note2.x } ?: x2) * alpha
                    }
                }
                note2.setArtPos()
            }
        }
        note.setTupletPos(stemType == StemType.up, beam.y1)
    }
}

private fun getStemType(measure: MusMeasure, note: MeasureNote, beam: NoteBeam, index: Int): StemType {
    var beamLine = getNoteLine(note)
    var beamStem = note.stem!!.stemType
    var notesCount = 1
    beam.n2?.let { n2 ->
        for (i in (index + 1)..n2) {
            val note2 = measure.notes[i]
            if (note2.elems == null) continue
            beamLine += getNoteLine(note2)
            notesCount++
        }
    }
    if (notesCount > 0) beamLine /= notesCount
    beamStem = if (beamStem == StemType.up && beamLine > 0) {
        StemType.down
    }
    else if (beamStem == StemType.down && beamLine < 0) {
        StemType.up
    }
    else beamStem
    return beamStem
}

private fun getNoteLine(note: MeasureNote): Int {
    if (note.elems == null) return 0
    return note.elems!!.sumOf { it.line } / note.elems!!.size
}

fun MusMeasure.setAcc(fifths: Int) {
    val steps = mutableMapOf<Int, Int>()
    // Steps in the order flats enter the key signature; sharps use the reverse order
    val keys = listOf(7, 3, 6, 2, 5, 1, 4)
    if (fifths < 0) {
        for (i in 0 until -fifths) {
            steps[keys[i]] = -1
        }
    }
    else if (fifths > 0) {
        for (i in 0 until fifths) {
            steps[keys[6 - i]] = 1
        }
    }
    // accs remembers the last alter used on each line in this measure; the key signature map is
    // keyed by step instead.
    val accs = mutableMapOf<Int, Int>()
    notes.forEach { note ->
        note.elems?.forEach { elem ->
            val elemAcc = elem.alter ?: 0
            val measureAcc: Int? = accs[elem.line]
            val speechAcc = steps[elem.step]
            // An alter that equals what the measure or key already implies needs no sign. The
            // labelled return leaves only this element, so accs is not updated for it.
            if ((measureAcc ?: speechAcc) == elemAcc) {
                elem.acc = null
                return@forEach
            }
            // For example, with fifths 1, steps[4] = 1. An unaltered element on step 4 gets a
            // Natural, and the next unaltered one on the same line then matches accs and gets
            // none.
            val isNatural = speechAcc != null || measureAcc != null && measureAcc != 0 && elemAcc == 0
            val accType = alterAccs[elemAcc] ?: if (isNatural) AccType.Natural else null
            if (accType != null) {
                elem.acc = NoteAccidental()
                elem.acc!!.accType = accType
            }
            else elem.acc = null
            accs[elem.line] = elemAcc
        }
    }
}

/**
 * Articulations within -5..5 are left alone. An item above the head with an up stem that sits
 * between -20 and -5 jumps to -35, and one below with a down stem under 30 jumps to 45; on the
 * side away from the stem they are pulled in to -10 or 20.
 */
fun MeasureNote.setArtPos() {
    stem ?: return
    arts?.forEach { art ->
        if (art.y < -5.0) {
            if (stem!!.stemType != StemType.down) {
                if (art.y > -20.0) art.y = -35.0
            }
            else if (art.y < -10.0) art.y = -10.0
        }
        else if (art.y > 5.0) {
            if (stem!!.stemType == StemType.down) {
                if (art.y < 30.0) art.y = 45.0
            }
            else if (art.y > 20.0) art.y = 20.0
        }
    }
}

fun MusPart.setLineLyricPos(line: MusLine) {
    var minLine = -6
    for (i in line.m1 until line.m2) {
        // A measure without notes, or a note without elements, counts as line 0.
        val measureMinLine = measures[i].notes.minOfOrNull { it.elems?.lastOrNull()?.line ?: 0 } ?: 0
        if (measureMinLine < minLine) minLine = measureMinLine
    }
    // The lowest line starts at -6, which gives 7.5, so lyrics only move when some note reaches
    // line -9 or lower. For example, a minimum of -11 gives textY 10. A note's last lyric at y 8
    // then moves all its lyrics by +2, keeping their spacing.
    val textY = (9 - minLine) / 2.0
    for (i in line.m1 until line.m2) {
        for (note in measures[i].notes) {
            note.lyrics ?: continue
            val yOffset = textY - note.lyrics!!.last().param.y
            note.lyrics?.forEach { lyric ->
                if (textY >= 9) {
                    lyric.param.y += yOffset
                }
                else lyric.param.y = lyric.param.origY
            }
        }
    }
}

fun MusPart.setTopItemPos(line: MusLine) {
    var maxLine = 6
    for (i in line.m1 until line.m2) {
        val measureMaxLine = measures[i].notes.maxOfOrNull { it.elems?.getOrNull(0)?.line ?: 0 } ?: 0
        if (measureMaxLine > maxLine) maxLine = measureMaxLine
    }
    val harmonyY = (4 - maxLine) / 2.0
    for (i in line.m1 until line.m2) {
        val measure = measures[i]
        measure.harmonys?.forEach {
            it.y = if (harmonyY <= -2) (harmonyY - 1) else it.origY
        }
        measure.ends?.let { ends ->
            ends.y = if (harmonyY <= -2) (harmonyY - 1) else ends.origY
        }
        measure.pdirs?.forEach {
            if (it.pairType == PairType.shift) {
                if (harmonyY <= -2) {
                    it.y1 = 10 * harmonyY - 1
                    it.y2 = 10 * harmonyY - 1
                }
                else {
                    it.y1 = it.origY1
                    it.y2 = it.origY2
                }
            }
        }
    }
}

/**
 * Puts the first tuplet bracket of each element 20 units beyond the beam end, above it for up
 * stems and below for down stems.
 */
private fun MeasureNote.setTupletPos(stemTop: Boolean, beamY: Double) {
    elems?.forEach { elem ->
        // Only the first tuplet of each element is moved
        for (pair in elem.pairs ?: return@forEach) {
            if (pair.pairType == PairType.tuplet) {
               if (!stemTop) {
                   pair.y1 = 20 + beamY
                   pair.y2 = 20 + beamY
               }
               else if (stemTop) {
                   pair.y1 = beamY - 20
                   pair.y2 = beamY - 20
               }
                break
            }
        }
    }
}
