/*
 * Draws a rectangle by mapping its top-left and bottom-right corners through DrawParam, with an
 * optional fill and corner radius rx.
 */
package com.galnero.xmlscore.drawscore

import app.logging.ScoreRenderer
import com.galnero.xmlscore.model.MusRect

class DrawItemRect(var pos: MusRect, private val rx: Double? = null) : DrawItem() {
    var fill: Int? = null
    override fun draw(canvas: ScoreRenderer, prop: DrawParam) {
        super.draw(canvas, prop)
        val x = prop.x(pos.x)
        val y = prop.y(pos.y)
        // The far corner is summed in score space before mapping, so x=10 and w=5 map position 15.
        val x1 = prop.x(pos.x + pos.w)
        val y1 = prop.y(pos.y + pos.h)
        canvas.drawRectangle(x, y, x1, y1, this.color ?: prop.baseColor ?: defaultColor, fill, rx)
    }

}
