/*
 * Lays out the score's heading inside one "title" group, which is added to the drawer's group.
 * drawTitle places the title and subtitle centered on the page width, then the optional technique
 * legend, then the right-aligned composer. In numbered-notation mode it can also place a key, time
 * and tempo strip near the top left. Every text line goes through drawTitleLines, which stacks
 * non-empty lines downward. showTechTitle builds one centered sub-group per legend row. The title
 * strip reads shared layout values from prop and title.
 */
package com.galnero.xmlscore.drawscore

import com.galnero.xmlscore.drawscore.DrawItemText.Align
import com.galnero.xmlscore.drawscore.drawmeasure.drawJianpuFifths
import com.galnero.xmlscore.drawscore.drawmeasure.drawMetronome
import com.galnero.xmlscore.drawscore.drawmeasure.drawSwing
import com.galnero.xmlscore.drawscore.drawmeasure.drawTopJianpuTime
import com.galnero.xmlscore.drawscore.drawnote.drawJianpuTremolo
import com.galnero.xmlscore.drawscore.drawnote.drawTech
import com.galnero.xmlscore.model.MusTitle
import com.galnero.xmlscore.model.PairType
import com.galnero.xmlscore.music.ScoreProp

class DrawScoreTitle(prop_: ScoreProp, private val title: MusTitle, x: Double, y: Double) :
    DrawScoreBase(prop_, x, y) {

    /**
     * Draws each line of a newline-separated string at the same x and returns the y below the last
     * drawn line. Empty lines are skipped and add no gap. For example, with fontSize 20 and the
     * shrink flag set, "A\nB" draws A at y and B at y+22 in size 14, then returns y+37.4.
     */
    private fun drawTitleLines(
        group: DrawGroup,
        text: String,
        x: Double,
        y: Double,
        fontSize: Double,
        align: Align,
        fontName: String? = null,
        shinkAfterFirst: Boolean = false,
    ): Double {
        var y = y
        text.split("\n").forEachIndexed { index, t ->
            if (t.isNotEmpty()) {
                // Only lines after the first shrink, so a multi-line title keeps its first line at
                // full size.
                val fontsize2 = if (shinkAfterFirst && index > 0) {
                    0.7 * fontSize   //缩小标题
                } else fontSize
                val item = DrawItemText(t, x, y)
                item.align = align
                item.fontSize = fontsize2
                item.glyph = false
                item.fontName = fontName
                prop.addToGroup(item, group)
                // The line advance is 1.1 times the size actually used, so shrunk lines also sit
                // closer together.
                y += fontsize2 * 1.1
            }
        }
        return y
    }

    /**
     * Draws the key signature, the time signatures, an optional font name and the tempo marks left
     * to right on one row at metronomeY, with mustBarH as the unit.
     */
    private fun showLeftMetronmes(group: DrawGroup) {
        val mustBarH = prop.normalLineH
        val top = title.metronomeY
        drawJianpuFifths(group, prop.score.fifths, mustBarH, mustBarH, top, 0, null)
        // Time signatures start at 6 units in, to the right of the key signature drawn at 1 unit.
        var x2 = 5 * mustBarH + mustBarH
        var fontName: String? = null
        // Only the last non-null time text is kept as the font name to show.
        prop.score.jpTimes.forEach { time ->
            time.text?.let { fontName = it }
            if (time.beats != 0) {
                drawTopJianpuTime(group, time, mustBarH, x2, top - 2 * mustBarH)
                // Width taken by one time signature: 3 units for each entry in times, or else 2
                // units, or 2.8 for two-digit beats. With h=10, 3 beats advance 20 and 12 beats
                // advance 28.
                val addwith = time.times?.let { 3 * mustBarH * it.size } ?: run {
                    if (time.beats > 9) {
                        2.8 * mustBarH
                    } else 2 * mustBarH
                }
                x2 += addwith
            }
        }
        //显示字体名称:
        fontName?.let {
            addItem(group, DrawItemText(it, x2, top, mustBarH * 2))
            // The advance is estimated as 1.5 units per character of the font name.
            x2 += (it.length) * mustBarH * 1.5
        }
        title.metronomes?.let { mets ->
            x2 += mustBarH
            mets.forEach { m ->
                if (m.type == "metronome") {
                    drawMetronome(group, m, x2, top, scale = mustBarH)
                } else if (m.isSwing) {
                    drawSwing(group, m.param, mustBarH)
                }
            }
        }
    }

    /**
     * Must run after pos and prop are set up, because the new group is attached to drawGroup and
     * its items are placed against pos.w.
     */
    fun drawTitle() {
        val titleGroup = DrawGroup(0.0, 0.0, "title").also { prop.addToGroup(it, drawGroup) }
        title.title?.let { t ->
            drawTitleLines(
                titleGroup,
                t,
                pos.w / 2,
                title.titleY,
                title.titleFontSize,
                Align.Center,
                "方正楷体",
                true
            )
        }
        title.subtitle?.let { t ->
            if (t.isNotEmpty()) {
                drawTitleLines(
                    titleGroup, t, pos.w / 2, title.subTitleY, title.subTitleFontSize,
                    Align.Center, "方正书宋"
                )
            }
        }
        if (title.hasTechTitle(prop)) {
            showTechTitle(titleGroup, title.techTitleY, title.techTitleFontSize)
        }
        title.composer?.let { t ->
            if (prop.scoreSettings.isShowComposer)
                // Right-aligned one composer font size in from the right edge, so it stays clear
                // of the page border.
                drawTitleLines(
                    titleGroup, t, pos.w - title.composerFontSize, title.composerY,
                    title.composerFontSize, Align.Right, "方正仿宋"
                )
        }
        if (prop.scoreSettings.isShowMetronome && prop.jianpu) {
            showLeftMetronmes(titleGroup)
        }
    }

    /**
     * Builds one row per (offset, count) entry in artTechLines, each shaped like "( glyph=text
     * glyph=text )". The row's group is then shifted so that the row is centered, and rows are
     * spaced 1.2 font sizes apart. artTechs must be non-null and hold at least offset+count items.
     */
    fun showTechTitle(titleGroup: DrawGroup, techTitleY: Double, fontSize: Double) {
        var y = techTitleY
        title.artTechLines?.forEach { (offset, count) ->
            val group = DrawGroup(0.0, y, "techTitleGroup").also { titleGroup.add(it) }
            prop.addToGroup(DrawItemText("(", 0.0, y = 0.0, fontSize), group)
            // Entries start half a font size right of the opening parenthesis.
            var x = fontSize / 2
            repeat(count) { repeat ->
                val tech = title.artTechs!![repeat + offset]
                if (tech.artType != null) {
                    drawTech(group, tech.artType, x, 0.0, fontSize)
                } else if (tech.pairType == PairType.tremolo) {
                    drawJianpuTremolo(group, 3, x, 0.0, fontSize)
                }
                x += tech.artWidth * fontSize
                // The "=text" label is placed at the current x, and x then moves past it by one
                // font size per character plus one.
                val text = DrawItemText("=" + tech.text, x.also { x += (tech.text.length + 1) * fontSize }, 0.0, fontSize)
                text.glyph = false
                prop.addToGroup(text, group)
            }
            // The closing parenthesis is pulled back a third of a font size. The row's width is
            // then taken as x, so baseX = pos.w/2 - x/2 centers it.
            prop.addToGroup(DrawItemText(")", x - fontSize / 3, y = 0.0, fontSize), group)
            //居中显示:
            group.baseX = pos.w / 2 - x / 2
            y += 1.2 * fontSize
        }
    }
}
