/*
 * Draws a line segment by mapping both endpoints and the width through DrawParam; the color falls
 * back from the item's own, to the param's base color, to DrawItem.defaultColor.
 */
package com.galnero.xmlscore.drawscore

import app.logging.ScoreRenderer

class DrawItemLine(var x1:Double, var y1:Double, var x2:Double, var y2:Double, var w:Double = 1.0):DrawItem(){
    var dashed: Boolean = false
    override fun draw(canvas: ScoreRenderer, prop:DrawParam){
        val tof = prop.tof(w)
        val defaultColor = color ?: prop.baseColor ?: DrawItem.defaultColor
        val nx1 = prop.x(x1)
        val ny1 = prop.y(y1)
        val nx2 = prop.x(x2)
        val ny2 = prop.y(y2)
        canvas.drawLine(nx1, ny1, nx2, ny2, tof, defaultColor, dashed)
    }
}
