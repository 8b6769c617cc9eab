/*
 * Computes the vertical layout of a score's heading: title, subtitle, wrapped rows of technique
 * labels, composer and metronome. calcTitlePoses moves a running y down from the top margin. As it
 * goes, it stores each element's Y and font size in the fields and ends with the total height in
 * titlePerferHeight. The tech rows in artTechLines are built only when hasTechTitle allows them,
 * so these values are meaningful only after calcTitlePoses has run.
 */
package com.galnero.xmlscore.model

import app.logging.TextMeasure
import com.galnero.xmlscore.music.ScoreProp
import com.galnero.xmlscore.view.IScoreView
import kotlinx.serialization.Serializable

@Serializable
data class MusTitle(
    var title: String? = null,
    var t: TitleSize? = null,
    var composer: String? = null,
    var c: TitleSize? = null,
    var subtitle: String? = null,
    var s: TitleSize? = null,
) {
    var artTechs: List<TitleTech>? = null

    // Each entry holds the first tech index of a line and the number of techs on it
    var artTechLines: MutableList<Pair<Int, Int>>? = null

    var metronomes: List<MeasureDir>? = null

    // 节拍器Y坐标
    var metronomeY = 0.0

    // 标题Y坐标和大小
    var titleY = 0.0

    var titleFontSize = 0.0

    // 副标题Y坐标和大小
    var subTitleY = 0.0

    var subTitleFontSize = 0.0

    var techTitleY = 0.0

    var techTitleFontSize = 0.0

    // 作曲家Y坐标和大小
    var composerY = 0.0

    var composerFontSize = 0.0

    var titlePerferHeight = 0.0
    fun calcTitlePoses(prop: ScoreProp, lineSpace: Double) {
        val n1 = prop.normalLineH
        val lineH = prop.lineH
        val titleCount = if (lineH == 1.0) 1.0 else 5.8
        var y = 10 * n1 + prop.titleTopMargin / prop.zoom
        // 标题超出可用宽度时适当调整字号
        if (title != null) {
            titleFontSize = n1 * titleCount
            val tWidth = TextMeasure.measureText(title!!, titleFontSize)
            val tSpace = lineSpace - 3 * n1
            // E.g. tWidth 200 and tSpace 150 give a ratio of 0.75, so the font shrinks to three
            // quarters and y moves up by the quarter removed.
            if (tWidth > tSpace) {
                // 若超出边界，则字号缩小到保证不溢出
                y -= (1 - tSpace / tWidth) * titleFontSize
                titleFontSize *= tSpace / tWidth
            }

            titleY = y
            // Each newline-separated line adds 1.2 font heights; an empty title adds nothing.
            y += (if (title!!.isEmpty()) 0 else title!!.split("\n").size) * titleFontSize * 1.2
        }

        // 这里进行字符串分割，便于实现多行显示
        if (!subtitle.isNullOrEmpty()) {
            subTitleFontSize = 0.7 * n1 * titleCount
            subTitleY = y
            y += subtitle!!.split("\n").size * subTitleFontSize * 1.2
        }

        if (hasTechTitle(prop) && artTechs != null) {
            techTitleY = y
            techTitleFontSize = 0.45 * n1 * titleCount

            var x = techTitleFontSize / 2.0
            val rows = mutableListOf<Pair<Int, Int>>()
            var rowStart = 0
            artTechs!!.forEachIndexed { j, t ->
                val w = t.artWidth * techTitleFontSize + (t.text.length + 1) * techTitleFontSize
                // A tech whose width plus a half-font margin would pass lineSpace closes the
                // current row as (start, count), and the next row starts at x = 0.
                if (x + w + techTitleFontSize / 2.0 > lineSpace) {
                    rows += Pair(rowStart, j - rowStart)
                    x = 0.0
                    rowStart = j
                }
                x += w

                // The last tech closes the final row and counts itself in it.
                if (j == artTechs!!.size - 1) {
                    rows += Pair(rowStart, j - rowStart + 1)
                }
            }
            artTechLines = rows
            y += rows.size * techTitleFontSize * 1.2 + n1
        }


        // When a composer is shown, y moves down half a font, then by the composer's line count
        // minus half a line; otherwise a fixed gap of 1.5 n1 times titleCount is added.
        y = (if (prop.scoreSettings.isShowComposer && !composer.isNullOrEmpty()) {
            composerFontSize = n1 * 0.5 * titleCount
            y += composerFontSize / 2
            composerY = y
            (composer!!.split("\n").size - 0.5) * composerFontSize * 1.2
        } else {
            n1 * 1.5 * titleCount
        }) + y
        // 节拍器Y坐标
        metronomeY = y - 0.6 * n1 * titleCount
        titlePerferHeight = y

    }

    /**
     * Tech titles appear only in jianpu notation in Normal sing mode, with at least one tech.
     */
    fun hasTechTitle(prop: ScoreProp): Boolean {
        if (!prop.jianpu) {
            return false
        }
        if (prop.jianpuSingMode != IScoreView.JianpuSingMode.Normal) {
            return false
        }
        return !artTechs.isNullOrEmpty()
    }
}
