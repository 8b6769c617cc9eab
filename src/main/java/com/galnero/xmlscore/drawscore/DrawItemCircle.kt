/*
 * Draws a circle by mapping its center and radius through DrawParam, then passes the optional fill
 * and the item color.
 */
package com.galnero.xmlscore.drawscore

import app.logging.ScoreRenderer

class DrawItemCircle (var x:Double, var y:Double, private var r:Double) :DrawItem() {

    var fill: Int? = null
    override fun draw(canvas: ScoreRenderer, prop: DrawParam){
        val x1 = prop.x(x)
        val y1 = prop.y(y)
        val r1 = prop.tof(r)
        canvas.drawCircle(x1, y1, r1, fill, color)
    }
}
