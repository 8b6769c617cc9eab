/*
 * Reports whether a measure rectangle's id starts with the given prefix, and clears that item from
 * the score's properties when it does.
 */
package com.galnero.xmlscore.music

internal class MusScoreClearMeasureRect1(val id: String, val score: MusScore) :
    (MusScore.MeasureRect) -> Boolean {
    override fun invoke(it: MusScore.MeasureRect): Boolean {
        val clear = it.id.startsWith(id)
        if (clear) {
            score.prop.apply {
                clearItem(it.id)
            }

        }
        return clear
    }

}
