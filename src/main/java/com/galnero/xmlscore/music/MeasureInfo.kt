/*
 * Measure data where the constructor values take part in data-class equals, hashCode and copy,
 * while the mutable layout fields declared in the body do not.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.model.MusRect

data class MeasureInfo(
    val mm: Int,
    val duration: Int,
    var noteOffset: List<Double>,
    var noteTicks: List<Int>,
) {
    var x = 0.0
    var topMargin = 0.0
    var bottomMargin = 0.0
    var bottomY = 0.0
    var marginLeft = 0.0
    var w = 0.0
    var h = 0.0
    var linex = 0.0
    var liney = 0.0
    var pagex = 0.0
    var pageIdx = 0
    var linePos = MusRect()
    var offsetX = 0.0
    /**
     * Stays null until assigned, unlike the other fields, which start at zero or false.
     */
    var keyw: Double? = null
    var fifths = 0
    var mrestW = 0.0
    var mrestOffsetX = 0.0
    var lineBeginMeasure = false

    // Sum of the measure's own x and the line and page offsets
    fun measureX(): Double {
        return x + linex + pagex
    }
}
