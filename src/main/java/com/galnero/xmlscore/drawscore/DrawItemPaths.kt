/*
 * Draws a list of path items anchored at the mapped (x, y). The item's own zoom multiplies the
 * DrawParam zoom, for example 2.0 × 1.5 gives 3.0. The colour falls back from the item colour to
 * the base colour and then to defaultColor.
 */
package com.galnero.xmlscore.drawscore

import app.logging.ScoreRenderer

class DrawItemPaths(val x: Double, val y: Double, var pathItems: List<PathItem>) : DrawItem() {
    var zoom = 1.0
    var strokeWidth = 1.0
    var fillColor: Int? = null
    var roundLineEnd: Boolean? = null

    override fun draw(canvas: ScoreRenderer, prop: DrawParam) {
        val x = prop.x(x)
        val y = prop.y(y)
        val pathItems = pathItems
        val zoom = prop.zoom * zoom
        val strokeWidth = strokeWidth
        val color = this.color ?: prop.baseColor ?: defaultColor
        canvas.drawPath(x, y, pathItems, zoom, strokeWidth, color, fillColor, roundLineEnd)
    }

}
