/*
 * Drawing primitives that keep score items independent of the canvas. Every call takes positions
 * as floats and colours as Int. Fill and stroke colours are nullable, as are drawPath's round flag
 * and drawRectangle's rr. Text is styled through a TextAttribute, and paths arrive as PathItem
 * lists with a scale and a width.
 */
package app.logging

import com.galnero.xmlscore.drawscore.PathItem

/**
 * What draw items draw through; ScorePainter puts it on an android.graphics.Canvas.
 */
interface ScoreRenderer {
    fun drawWave(x: Float, y: Float, x1: Float, y1: Float, y0: Float, dY: Float)
    fun drawPath(x: Float, y: Float, pathItems: List<PathItem>, scale: Double, width: Double, color: Int, fillColor: Int?, round: Boolean?)
    fun drawText(text: String, x: Float, y: Float, size: Float, ta: TextAttribute)
    fun drawLine(x: Float, y: Float, x1: Float, y1: Float, width: Float, color: Int, b: Boolean)
    fun drawCircle(x: Float, y: Float, sz: Float, fillColor: Int?, strokeColor: Int?)
    fun drawCurve(x: Float, y: Float, x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float, color: Int)
    fun drawRectangle(x1: Float, y1: Float, x2: Float, y2: Float, borderColor: Int, fillColor: Int?, rr: Double?)
}
