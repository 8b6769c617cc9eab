/*
 * Draws one stroke between two score-space points mapped through DrawParam. When h is null, it
 * draws a cubic curve using the two control points. Otherwise it draws a wave whose height is h
 * and whose line width is w.
 */
package com.galnero.xmlscore.drawscore

import app.logging.ScoreRenderer

class DrawItemPath(val x1: Double, val y1: Double, private val cp1x: Double, private val cp1y: Double, val x2: Double, val y2: Double, private val cp2x: Double, private val cp2y: Double, private val h: Double? = null) : DrawItem() {
    var w = 1.0

    /**
     * This constructor zeroes the control points and always supplies h, so items built with it
     * always take the wave branch in draw.
     */
    constructor(x1: Double, y1: Double, x2: Double, y2: Double, h: Double) : this(x1, y1, 0.0, 0.0, x2, y2, 0.0, 0.0, h)

    private fun drawJianpu(canvas: ScoreRenderer, param: DrawParam) {
        val tof = param.tof(h ?: 20.0)
        canvas.drawWave(param.x(x1), param.y(y1), param.x(x2), param.y(y2), tof, param.tof(w))
    }

    override fun draw(canvas: ScoreRenderer, prop: DrawParam) {
        if (h != null) {
            drawJianpu(canvas, prop)
            return
        }

        val x = prop.x(x1)
        val y = prop.y(y1)
        // These locals shadow the x1..y2 properties, so the end point below must be read through
        // this.x2 and this.y2.
        val x1 = prop.x(cp1x)
        val y1 = prop.y(cp1y)
        val x2 = prop.x(cp2x)
        val y2 = prop.y(cp2y)
        val x3 = prop.x(this.x2)
        val y3 = prop.y(this.y2)
        val color = this.color ?: prop.baseColor ?: defaultColor
        canvas.drawCurve(x, y, x1, y1, x2, y2, x3, y3, color)
    }
}
