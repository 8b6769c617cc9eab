/*
 * Extension functions on MusScore that manage the colouring of score elements and overlay extra
 * note heads, called addition notes, onto already drawn groups. A MIDI-style note value is turned
 * into a staff line and an optional accidental glyph using the key signature and clef. It is also
 * turned into a y offset inside either a note element's group or a measure background group. Each
 * addition note is kept in additionalNotes so updateAdditionalNotes can redraw it. Its draw items
 * are registered under addNotePrefix keywords so the remove functions can clear them by prefix.
 * Element colours live in notesStyle and are pushed to draw items by keyword through
 * prop.setItemsColor.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.model.NoteElem

import app.logging.Logger
import kotlin.math.abs

// Spelling of each of the 12 pitch classes per key signature (row = fifths + 7):
// accidental char (' ', 'n', 'b', '#') followed by the scale step digit.
private val stepStrings = listOf(
    listOf("n1", " 2", "n2", " 3", " 4", "n4", " 5", "n5", " 6", "n6", " 7", " 1"),
    listOf("n1", " 2", "n2", " 3", "n3", " 4", " 5", "n5", " 6", "n6", " 7", " 1"),
    listOf(" 1", " 2", "n2", " 3", "n3", " 4", " 5", "n5", " 6", "n6", " 7", "n7"),
    listOf(" 1", " 2", "n2", " 3", "n3", " 4", "b5", " 5", " 6", "n6", " 7", "n7"),
    listOf(" 1", "b2", " 2", " 3", "n3", " 4", "b5", " 5", " 6", "n6", " 7", "n7"),
    listOf(" 1", "b2", " 2", " 3", "n3", " 4", "b5", " 5", "b6", " 6", " 7", "n7"),
    listOf(" 1", "b2", " 2", "b3", " 3", " 4", "b5", " 5", "b6", " 6", " 7", "n7"),
    listOf(" 1", "#1", " 2", "b3", " 3", " 4", "#4", " 5", "b6", " 6", "b7", " 7"),
    listOf(" 1", "#1", " 2", "#2", " 3", "n4", " 4", " 5", "#5", " 6", "#6", " 7"),
    listOf("n1", " 1", " 2", "#2", " 3", "n4", " 4", " 5", "#5", " 6", "#6", " 7"),
    listOf("n1", " 1", " 2", "#2", " 3", "n4", " 4", "n5", " 5", " 6", "#6", " 7"),
    listOf("n1", " 1", "n2", " 2", " 3", "n4", " 4", "n5", " 5", " 6", "#6", " 7"),
    listOf("n1", " 1", "n2", " 2", " 3", "n4", " 4", "n5", " 5", "n6", " 6", " 7"),
    listOf("n1", " 1", "n2", " 2", "n3", " 3", " 4", "n5", " 5", "n6", " 6", " 7"),
    listOf(" 7", " 1", "n2", " 2", "n3", " 3", " 4", "n5", " 5", "n6", " 6", "n7")
)

/**
 * Log tag shared by the error messages in this file.
 */
private const val TAG = "xmlScore"

fun MusScore.addAdditionNote(
    elemId: String,
    noteValue: Int,
    color: Int,
    noteId: String? = null,
    offsetX: Double = 0.0
) {
    // The part and measure come from the id text alone; the note element itself is looked up
    // afterwards.
    val (partNum, mm) = parseElemId(elemId) ?: run {
        Logger.getInstance().e(TAG, "addAdditionNote error, wrong element: $elemId")
        return
    }

    val (elem, type, staff) = elemOfId(this, elemId, partNum, mm) ?: return
    if (noteValue < 0 || noteValue > 128) {
        Logger.getInstance().e(TAG, "addAdditionNote error, noteValue should be in (0~127): $noteValue")
        return
    }

    // The new note's y is measured from the existing element's line, at half a line height per
    // line step, so it is drawn relative to that element.
    val (line, newElemAcc) =
        elemOfNoteValue(noteValue, prop.score.parts[partNum].prevClef(mm, staff), prop.score.parts[partNum].measures[mm].curFifths)
    val y = (elem.line - line) * prop.lineH / 2
    addAdditionNoteLocal(this, elemId, noteId, y, type, newElemAcc, color, offsetX)
}

fun MusScore.showHarmony(show: Boolean) {
    prop.isShowHarmony = show
    updateHarmonyStatus()
}

fun MusScore.updateHarmonyStatus() {
    prop.setItemVisible("harmony", prop.isShowHarmony)
}

fun MusScore.setRestNoteColor(color: Int?) {
    prop.restNoteColor = color
    updateTieRestColor()
}

fun MusScore.setTieEndColor(color: Int?) {
    prop.tieEndColor = color
    updateTieRestColor()
}

fun MusScore.updateTieRestColor() {
    prop.setItemsColor("tieEndId", prop.tieEndColor)
    prop.setItemsColor("restNoteId", prop.restNoteColor)
}

fun MusScore.getElemColor(elemId: String): Int? {
    return notesStyle[elemId]
}

/**
 * A null colour always clears the element and its owning note at once, even if nothing was stored.
 * A colour that equals the stored one triggers no repaint.
 */
fun MusScore.setNoteStyle(elemId: String, color: Int?) {
    var doUpdate = false
    if (color == null) {
        if (notesStyle.containsKey(elemId)) {
            notesStyle.remove(elemId)
        }
        prop.setItemsColor(elemId, null)
        prop.setItemsColor(getBelongNote(elemId), null)
    } else {
        if (notesStyle[elemId] != color) {
            notesStyle[elemId] = color
            doUpdate = true
        }
    }
    if (doUpdate) {
        prop.setItemsColor(elemId, color)
        prop.setItemsColor(getBelongNote(elemId), color)
    }
}

/**
 * With no measure list every style is cleared; otherwise only entries in the listed measures are
 * cleared and the rest are kept. Ids that fail to parse count as measure -1. Stems are cleared
 * here as well as the element and its owning note.
 */
fun MusScore.resetNoteStyle(mmList: List<Int>? = null) {
    val newStyle = mutableMapOf<String, Int>()

    for (elemId in notesStyle) {
        if (mmList != null) {
            val mm = parseElemId(elemId.key)?.mm ?: -1
            if (!mmList.contains(mm)) {
                newStyle[elemId.key] = elemId.value
            } else {
                prop.setItemsColor(elemId.key, null)
                prop.setItemsColor(getBelongNote(elemId.key), null)
                prop.setItemsColor(getStemId(elemId.key), null)
            }
        }else{
            prop.setItemsColor(elemId.key, null)
            prop.setItemsColor(getBelongNote(elemId.key), null)
            prop.setItemsColor(getStemId(elemId.key), null)
        }
    }

    notesStyle = newStyle

    // Track styling is reapplied only once no per-element colour remains.
    if (notesStyle.isEmpty()) {
        updateTrackStyle()
    }
}

/**
 * Reapplies every stored element colour to the element and its owning note, then the harmony
 * visibility.
 */
fun MusScore.updateNotesStyle() {
    for (e in notesStyle) {
        prop.setItemsColor(e.key, e.value)
        prop.setItemsColor(getBelongNote(e.key), e.value)
    }
    if (notesStyle.isEmpty()) {
        updateTrackStyle()
    }
    updateHarmonyStatus()
}

fun MusScore.removeAdditionNote(elemId: String? = null) {
    if (elemId == null) {
        // Every addition note keyword starts with addNotePrefix, so one prefix clear removes all
        // of their draw items.
        prop.clearItemPrefix(addNotePrefix)
        additionalNotes.clear()
    } else {
        prop.clearItem(addNotePrefix + elemId)
        additionalNotes.removeAll { it.elemId == elemId }
    }
}

fun MusScore.removeAdditionNote(mmList: List<Int>) {
    for (mm in mmList) {
        val measGroupId = measBgGroupId(mm)
        // Clears both notes anchored on note elements of this measure, whose ids start with
        // "n_mm_", and notes anchored on the measure background group.
        prop.clearItemPrefix(addNotePrefix + "n_" + mm + "_")
        prop.clearItemPrefix(addNotePrefix + measGroupId)
        additionalNotes.removeAll { it.elemId == measGroupId || it.elemId.startsWith("n_${mm}_") }
    }
}

fun MusScore.getAdditionNotes(elemId: String): Int {
    // Counts draw items under the keyword, so a note with an accidental counts as two.
    return prop.drawItemKeywords[addNotePrefix + elemId]?.size ?: 0
}

/**
 * Ids are split on "_". With more than three segments and a fourth that is neither "acc" nor an
 * "i" item, segment 1 is the part and segment 2 the measure. Otherwise the part is 0 and segment 1
 * is the measure. For example, "n_3_5" gives part 0, measure 3, and "n_1_3_5" gives part 1,
 * measure 3. "n_3_5_i2" gives part 0, measure 3, item 2.
 */
fun parseElemId(id: String): ElemIdInfo? {
    val list = id.split("_")
    val partNo: Int
    var index = 2
    if (list.size > 3 && list[3] != "acc" && !list[3].startsWith("i")) {
        partNo = list[1].toInt()
    } else {
        partNo = 0
        index = 1
    }

    if (index >= list.size) {
        return null
    }

    val mm = list[index].toIntOrNull()
    if (mm == null) {
        Logger.getInstance().e("xmlscore", "wrong elemId: $id")
        return null
    }

    val idStr = list.last()
    val itemId = if (idStr.startsWith("i")) {
        idStr.substring(1).toIntOrNull()
    } else {
        null
    }
    return ElemIdInfo(partNo, mm, itemId)
}

private fun addAdditionNoteLocal(
    score: MusScore,
    elemId: String,
    noteId: String?,
    y: Double,
    type: Int,
    newElemAcc: String?,
    color: Int,
    offsetX: Double
) {
    // The note is stored before drawing so updateAdditionalNotes can draw it again later.
    val addNote = MusScore.AdditionalNoteInfo(elemId, noteId, y, type, newElemAcc, color, offsetX)
    score.additionalNotes.add(addNote)
    updateAdditionalNote(score, addNote)
}

private fun updateAdditionalNote(score: MusScore, addNote: MusScore.AdditionalNoteInfo) {
    // Only the first item registered for the anchor id is used. If it is not a DrawGroup, the note
    // is kept but nothing is drawn.
    val item = score.prop.drawItemKeywords[addNote.elemId]?.firstOrNull()
    if (item !is DrawGroup) {
        return
    }
    // The optional noteId lets callers key a note apart from its anchor element.
    val keyword = addNote.noteId ?: addNote.elemId
    val keywords = listOf(addNotePrefix + keyword)
    val group: DrawGroup = item
    // A group already placed on a page is marked dirty so the change is redrawn.
    if (group.pageNum >= 0) {
        score.prop.addDirtyLine(item)
    }
    // Type 1 and 2 pick their own glyphs; every other type, including the 4 used for measure
    // notes, draws Note_4.
    val glyph = when (addNote.noteType) {
        1 -> MusGlyphs.Note_1
        2 -> MusGlyphs.Note_2
        else -> MusGlyphs.Note_4
    }
    DrawItemText(
        glyph.code,
        addNote.offsetX,
        addNote.y,
        score.prop.lineH * 2
    ).run {
        color = addNote.color
        score.prop.addToGroup(this, group, keywords)
    }

    // The accidental is drawn one line height left of the note head under the same keyword, so
    // both are removed together.
    addNote.newElemAcc?.let { acc ->
        DrawItemText(
            acc, addNote.offsetX - score.prop.lineH, addNote.y,
            score.prop.lineH * 2
        ).run {
            color = addNote.color
            score.prop.addToGroup(this, group, keywords)
        }
    }
}

fun MusScore.updateAdditionalNotes() {
    for (addNote in additionalNotes) {
        updateAdditionalNote(this, addNote)
    }
}

private fun getAttentionLine(score: MusScore, mmIndex: Int): Int {
    val line = score.getCurLine(mmIndex)
    var attentionLine = 10
    line?.let {
        val topMost = ((line.musLine.topMargin + line.extendTop) / 5 + 2).toInt()
        if (topMost < attentionLine) {
            attentionLine = topMost
        }
    }
    return attentionLine
}

fun MusScore.addAdditionNoteMm(
    mm: Int,
    noteValue: Int,
    color: Int,
    noteId: String? = null,
    offsetRatio: Double = 0.0
) {
    if (prop.score.parts.isEmpty()) {
        return
    }
    if (mm < 0) {
        return
    }
    if (mm >= prop.measureInfos.size) {
        return
    }
    // Only the first part is used for measure-anchored notes.
    val part = prop.score.parts[0]
    if (mm >= part.measures.size) {
        return
    }

    val measure = part.measures[mm]
    val curFifths = measure.curFifths
    var staff = 1
    if (noteValue < 0 || noteValue > 128) {
        Logger.getInstance().e(TAG, "addAdditionNoteMm error, mm: $mm, noteValue should be in (0~127): $noteValue")
        return
    }
    var (line, newElemAcc) =
        elemOfNoteValue(
            noteValue,
            part.prevClef(mm, staff),
            curFifths
        )
    // Notes too low for the first staff go to the second one when the measure has it
    if (line < -6 && measure.staves > 1) {
        val pair = elemOfNoteValue(noteValue, part.prevClef(mm, 2), curFifths)
        line = pair.component1()
        newElemAcc = pair.component2()
        staff = 2
    }
    var y = (4 - line) * prop.lineH / 2
    val info = prop.measureInfos[mm]
    if (staff == 2) {
        y += info.h - 40
    }
    val firstTimeSig = 70
    // For measure 0 with no key width and fifths -3, marginX = 15 + 70 + 3 × 8 = 109. A missing
    // key signature counts as one accidental.
    var marginX = (info.keyw ?: 0.0) + MEAS_MARGIN
    if (info.keyw == null && mm == 0) {
        marginX += firstTimeSig + abs(measure.fifths?.fifths ?: 1) * 8.0
    }
    // offsetRatio spreads the note across the remaining width. With w 300 and ratio 0.5, 109 +
    // (300 − 109 − 15) × 0.5 = 197.
    marginX += (measure.w - marginX - MEAS_MARGIN) * offsetRatio
    marginX -= if (prop.oneLine && info.keyw != null) {
        info.keyw!!
    }else{
        0.0
    }
    addAdditionNoteLocal(this, measBgGroupId(mm), noteId, y, 4, newElemAcc, color, marginX)
}

/**
 * Returns the first element whose origId matches, with its note's type and its own staff, falling
 * back to the note's staff.
 */
private fun elemOfId(score: MusScore, elemId: String, partNum: Int, mm: Int): Triple<NoteElem, Int, Int>? {
    if (partNum >= score.prop.score.parts.size) {
        return null
    }
    val part = score.prop.score.parts[partNum]
    if (mm >= part.measures.size) {
        return null
    }
    val measure = part.measures[mm]
    measure.notes.forEach { note ->
        note.elems?.forEach { noteElem ->
            if (noteElem.origId == elemId) {
                return Triple(noteElem, note.type, noteElem.staff ?: note.staff)
            }
        }
    }
    return null
}

private fun elemOfNoteValue(noteValue: Int, cur: ClefType, curFifths: Int): Pair<Int, String?> {

    // curFifths must lie in -7..7 to pick a row. Note 61 with fifths 0 reads row 7, column 1,
    // which is "#1": step digit 1 plus a sharp.
    val stepStr = stepStrings[curFifths + 7][noteValue % 12]
    val step = stepStr[0]
    val octaveStr = stepStr[1]
    // The digit is the scale step 1..7, not an octave, so line starts at step − 7.
    val octave = octaveStr - '0'
    var line = octave - 7
    val clefBase = noteValue / 12
    // Each octave of noteValue / 12 moves seven lines. The treble base is octave 5; any other clef
    // uses octave 4 shifted by five lines, so note 60 gives line -6 on treble and 6 otherwise.
    if (cur == ClefType.Treble) {
        line += (clefBase - 5) * 7
    } else {
        line += (clefBase - 4) * 7 + 5
    }
    val acc = when (step) {
        'n' -> MusGlyphs.ACCNatural.code
        'b' -> MusGlyphs.ACCFlat.code
        '#' -> MusGlyphs.ACCSharp.code
        else -> null
    }
    return Pair(line, acc)
}

/**
 * Horizontal padding at each side of a measure used when placing measure-anchored notes.
 */
const val MEAS_MARGIN = 15.0
/**
 * Keyword prefix for every addition note draw item; the remove functions clear by it.
 */
private const val addNotePrefix = "addNote_"
