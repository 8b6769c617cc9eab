/*
 * Draws phrase highlights and mark texts into a score's measure draw groups. showMessies,
 * addStuckedChords and setNoteResults store their parsed JSON on MusScore and then call
 * updatePhrases. updatePhrases removes the items tagged "hiRects…" and "stuckedChords" and redraws
 * them from the current state. When noteResults is set, it takes precedence: each span gets shaded
 * rects, border brackets, a label badge and a tappable ScoreButton. Otherwise the messies spans
 * are only shaded and stuckedChords get a red text mark.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemPaths
import com.galnero.xmlscore.drawscore.DrawItemRect
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.PathItem
import com.galnero.xmlscore.model.MusRect
import com.galnero.xmlscore.util.Color

/**
 * Draws a bracket at noteX from -2·lineH down to bottomY, with ticks pointing inward. With
 * lineH=10, noteX=100 and isLeft=true, the path is M(110,-20) L(100,-20) L(100,bottomY)
 * L(110,bottomY). It returns without drawing if mi is out of range or the measure group is
 * missing.
 */
private fun showHiBorder(score: MusScore, mi: Int, ni: Int, noteX: Double, keywords: String, isLeft: Boolean, param: HightlightRectParam? = null) {
    if (!(mi >= 0 && mi < score.prop.measureInfos.size))
        return

    val mInfo = score.prop.measureInfos[mi]
    val group = score.prop.drawItemKeywords[measGroupId(mi)]?.firstOrNull() as? DrawGroup ?: return
    score.prop.addDirtyLine(group)

    val lineColor = param?.borderColor ?: Color.rgb(223, 124, 137)    // color is red
    val stroke1Width = 2.toDouble()
    val borderHeight = score.prop.lineH * stroke1Width * 1.0
    val steps: MutableList<PathItem> = mutableListOf(
        PathItem(PathItem.Type.M, listOf(noteX + (if(isLeft) score.prop.lineH else -score.prop.lineH), -borderHeight)),
        PathItem(PathItem.Type.L, listOf(noteX, -borderHeight)),
        PathItem(PathItem.Type.L, listOf(noteX, mInfo.bottomY)),
        PathItem(PathItem.Type.L, listOf(noteX + (if(isLeft) score.prop.lineH else -score.prop.lineH), mInfo.bottomY))
    )
    val drawSteps = DrawItemPaths(0.0, 0.0, steps)
    drawSteps.color = lineColor
    drawSteps.strokeWidth = score.prop.lineH * 1.0 / 2.0
    // The keyword tag lets updatePhrases remove this path through clearItemPrefix("hiRects").
    score.prop.addToGroup(drawSteps, group, listOf(keywords))
}

fun MusScore.showMessies(messiesJson: String): Boolean {
    // Clearing noteResults hands control of updatePhrases to the messies branch.
    noteResults = null
    scoreButtons = null
    stuckedChords = null
    // An empty string clears messies instead of being parsed.
    messies = if(messiesJson.isNotEmpty()) ScoreMessies.load(messiesJson).messies else null
    updatePhrases()
    return true
}


fun MusScore.addStuckedChords(json: String): Boolean {
    if(json.isEmpty()) {
        stuckedChords = null
    } else {
        if (stuckedChords == null)
            stuckedChords = mutableListOf()
        // Appends, so repeated calls accumulate and keep duplicates; only an empty string resets
        // the list.
        stuckedChords?.addAll(ScoreStuckedChords.load(json).stucked_chords)
    }
    updatePhrases()
    return true
}

fun MusScore.setNoteResults(phraseJson: String): Boolean {
    noteResults = ScoreNoteResults.load(phraseJson).messy
    updatePhrases()

    return true
}

/**
 * x lies one lineH left of the start note, or is 0 if ni1 is out of range. x2 lies one lineH past
 * the midpoint between the end note and the next one. With offsets [20,40,60], lineH=10 and ni2=1,
 * x2 is (40+60)/2+10=60. When ni2 is the last note or out of range, x2 is measW−lineH.
 */
private fun showPhrase(score: MusScore, mi1: Int, ni1: Int, mi2: Int, ni2: Int, no: Int, param: HightlightRectParam? = null) {
    val keywords = "hiRects${mi1}-${mi2}"
    // Unlike showHiBorder, an out-of-range mi1 or mi2 throws here.
    val mInfo1 = score.prop.measureInfos[mi1]

    val x: Double
    if(ni1 >= 0 && ni1 < mInfo1.noteOffset.size)
        x = mInfo1.noteOffset[ni1] - score.prop.lineH
    else x = 0.0
    val mInfo2 = score.prop.measureInfos[mi2]
    val x2: Double
    if(ni2 >= 0 && ni2 < mInfo2.noteOffset.size-1)
        x2 = (mInfo2.noteOffset[ni2] + mInfo2.noteOffset[ni2+1])/2 + (score.prop.lineH)
    else
        x2 = score.measW(mInfo2) - score.prop.lineH

    if(score.noteResults != null) {
        showHiBorder(score, mi1, ni1, x, keywords, true, param)
        showHiBorder(score, mi2, ni2, x2, keywords, false, param)
    }

    // A reversed span gets no shading.
    if(mi1 > mi2) return
    for (mi in mi1..mi2) {
        val mInfo = score.prop.measureInfos[mi]
        var sx = 0.0
        var width = score.measW(mInfo)
        // The first measure starts at x+4. The last measure ends at x2, so a one-measure span has
        // width x2−(x+4). Middle measures span the full measW.
        if(mi == mi1) {
            sx = x + 4.0
            width = mInfo.w - sx
        }
        if(mi == mi2) {
            width = x2 - sx
        }

        val group = score.prop.drawItemKeywords[measBgGroupId(mi)]?.firstOrNull() as? DrawGroup
        // A missing background group skips only this measure; the loop continues.
        if(group != null) {
            score.prop.addDirtyLine(group)

            val bgRect = DrawItemRect(MusRect(sx, -score.prop.lineH, width, mInfo.h+2*score.prop.lineH))
            bgRect.fill = param?.bodyColor ?: Color.argb(30, 255, 205, 62)
            score.prop.addToGroup(bgRect, group, listOf(keywords), 0)

            // The badge and button are added once per span, on its first measure, and only in
            // noteResults mode.
            if(score.noteResults != null && mi == mi1) {
                val upperOffset = 3.0
                val sx2 = x + upperOffset * score.prop.normalLineH
                val sy2 = mInfo.bottomY - score.prop.normalLineH
                val lineX = score.prop.normalLineH * 6.5
                val lineY = score.prop.normalLineH * 2.5
                val areaRect = DrawItemRect(MusRect(sx2, sy2, lineX, lineY), lineY * 0.5)
                areaRect.fill = param?.bodyColor ?: Color.argb(255, 101, 211, 130)
                score.prop.addToGroup(areaRect, group, listOf(keywords))

                val fontSize = score.prop.normalLineH * 1.6
                val areaText = DrawItemText("练这段", sx2 + score.prop.normalLineH, sy2 + fontSize * 1.15)
                areaText.color = 0xFFFFFFFF.toInt()
                areaText.fontSize = fontSize
                score.prop.addToGroup(areaText, group, listOf(keywords))

                if(score.scoreButtons == null)
                    score.scoreButtons = mutableListOf()

                // Converts local coordinates to absolute ones with the page, line and measure
                // offsets, scales them by zoom, and pads each side by 10. no is the span's index
                // in noteResults.
                score.scoreButtons!!.add(
                    ScoreButton(
                        "selmessy", no, MusRect(
                            (sx2 + mInfo.pagex + mInfo.linex + mInfo.x) * score.prop.zoom - 10,
                            (mInfo.liney + sy2) * score.prop.zoom - 10,
                            lineX * score.prop.zoom + 10 * 2,
                            lineY * score.prop.zoom + 10 * 2
                        )
                    )
                )
            }
        }
        if(mi == mi2) return
    }
}

private fun showText(score: MusScore, text: String, mi: Int, ni: Int, color: Int) {
    val group = score.prop.drawItemKeywords[measGroupId(mi)]?.firstOrNull() as? DrawGroup ?: return
    score.prop.addDirtyLine(group)
    // ni is not range-checked, so an invalid note index throws.
    val x = score.prop.measureInfos[mi].noteOffset[ni]
    val drawText = DrawItemText(text, x, -score.prop.lineH*1.2)
    drawText.color = color
    drawText.bold = true
    drawText.fontSize = score.prop.lineH * 1.5
    score.prop.addToGroup(drawText, group, listOf("stuckedChords"))
}

fun MusScore.updatePhrases() {
    // What the last call drew goes first, so only the current phrases and marks stay.
    prop.clearItemPrefix("hiRects")
    prop.clearItem("stuckedChords")
    // noteResults mode ignores messies and stuckedChords. scoreButtons is reset so that only the
    // current spans have buttons.
    if(noteResults != null) {
        scoreButtons = null
        for ((orderNo, messyItem) in noteResults!!.withIndex()) {
            showPhrase(
                this,
                messyItem.start[0],
                messyItem.start[1],
                messyItem.end[0],
                messyItem.end[1],
                orderNo
            )
        }
    } else if(messies != null) {
        var orderNo = 0
        for (messy in messies!!) {
            showPhrase(this, messy.start[0], messy.start[1], messy.end[0], messy.end[1], orderNo++)
        }
        // The local copy allows a smart cast of the mutable property.
        val stuckedChords = stuckedChords
        if(stuckedChords != null) {
            for (note in stuckedChords) {
                showText(this, "卡", note.measure, note.note, 0xFFFF0000.toInt())
            }
        }
    }

}
