/*
 * Adds one colored text item at the given position and line height to this drawer's group; it
 * changes the alignment only when one is passed.
 */
package com.galnero.xmlscore.drawscore

import com.galnero.xmlscore.music.ScoreProp

class DrawScoreText(prop_: ScoreProp, x: Double, y: Double) : DrawScoreBase(prop_, x, y) {

    fun drawText(
        text: String, x: Double, y: Double, color: Int, lineH: Double,
        align: DrawItemText.Align? = null
    ) {
        val item = DrawItemText(text, x, y, lineH)
        item.color = color
        align?.let { item.align = it }
        prop.addToGroup(item, drawGroup)
    }
}
