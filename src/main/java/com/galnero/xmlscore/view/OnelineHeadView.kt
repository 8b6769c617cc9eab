/*
 * Contract for the header beside a one-line score, whose staff background colour and zoom live in
 * the DrawHeader it exposes, while implementers supply layout, background bands and clef updates.
 */
package com.galnero.xmlscore.view

import com.galnero.xmlscore.drawscore.DrawHeader
import com.galnero.xmlscore.music.ClefType

interface OnelineHeadView {
    var scoreWidth: Int
    var scoreHeight: Int
    val drawHeader: DrawHeader
    val defaultWidth: Int

    var leftMargin: Int
    var topMargin: Int

    /**
     * Has no storage of its own; reads and writes go straight through to drawHeader, as zoom does.
     */
    var staffBgColor: Int?
        get() = drawHeader.staffBgColor
        set(value) {
            drawHeader.staffBgColor = value
        }
    var headBgColor: Int?
    var zoom: Double
        get() = drawHeader.param.zoom
        set(value) {
            drawHeader.param.zoom = value
        }

    fun updateBgRects(newWidth: Int)
    fun updateColor()
    fun initStaves(
        stavesPerPart: List<Int>, yPerPart: List<Double>,
        distancePerPart: List<Double>,
        fivelines: List<Map<Int, Int>>,
        topSpace: Double,
        bottomSpace: Double
    ) {
        // A zero width keeps the fallback layout in ScoreHeadView.updateData from running until
        // drawHeader reports a new width.
        scoreWidth = 0
        // Dividing pixels by zoom gives the header's unscaled units, e.g. 60 px at zoom 1.5
        // becomes 40.
        drawHeader.leftMargin = leftMargin/zoom
        drawHeader.initStaves(
            stavesPerPart, yPerPart,
            distancePerPart,
            fivelines,
            topSpace,
            bottomSpace
        )
    }

    fun updateData(
        staveClefs: Map<Int, ClefType>,
        startX: Int,
        initStartX: Int,
        mainStart: Int,
        mainEnd: Int
    )
}
