/*
 * Adds or removes automatic articulation marks on a numbered-notation score that has exactly one
 * part. showAutoTech chooses which notes get "V" and "T", and showArt inserts or removes a mark on
 * one note. Inserted marks are flagged autoAdded, so removal leaves marks without that flag
 * untouched.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.model.MeasureNote
import com.galnero.xmlscore.model.NoteArt

// auto 为 true 时添加自动标记的 artType, 否则移除自动添加的 artType
private fun showArt(note: MeasureNote, auto: Boolean, artType: String) {
    if (auto) {
        // Nothing is inserted when a mark of this type already exists, which avoids duplicates.
        if (note.arts?.any { it.type == artType } != true) {
            val arts = note.arts?.toMutableList() ?: ArrayList()
            note.arts = arts
            val art = NoteArt(artType)
            if (artType == "V") {
                art.x = 20.0
            }
            art.autoAdded = true
            // 插入到 luoboArts 之前
            val i = note.arts?.indexOfFirst { it.artType in luoboArts }
            // The new mark goes before the first entry found by the lookup, or at the end when
            // there is none.
            if (i == null || i == -1) arts.add(art)
            else arts.add(i, art)
        }
    } else {
        // Only the first auto-added mark of this type is removed.
        note.arts?.find { it.autoAdded && it.type == artType }?.let {
            note.arts = note.arts?.minus(it)
        }
    }
}

// 简谱单声部时, 自动添加或移除 "V"、"T" 标记
fun MusScore.showAutoTech(auto_armo: Boolean): Boolean {
    // The function returns false without changes for any other score, and true after processing.
    if (!prop.jianpu) {
        return false
    }
    if (prop.score.parts.size != 1) {
        return false
    }
    val measures = prop.score.parts.first().measures

    for (measure in measures) {
        for ((i, note) in measure.notes.withIndex()) {
            if (note.rest != null || note.grace != null) continue
            // The "V" check runs before the tie check, so tied notes can still receive "V".
            if (i == measure.notes.size - 1 && note.type < 4) {  // 小节最后一个音符
                showArt(note, auto_armo, "V")
            }
            if (note.noteTie == "end" || note.noteTie == "endBegin") continue
            // For example, tick 960 qualifies and tick 720 does not.
            if (note.tick % 480 == 0) {
                showArt(note, auto_armo, "T")
            } else if (i > 0) {
                // 与前一个音符音高相同
                val prev = measure.notes[i - 1].elems?.firstOrNull()
                // Only the first element's step of each note is compared.
                if (prev != null && note.elems?.firstOrNull()?.step == prev.step) {
                    showArt(note, auto_armo, "T")
                }
            }
        }
    }

    return true
}
