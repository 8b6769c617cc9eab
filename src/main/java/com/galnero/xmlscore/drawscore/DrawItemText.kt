/*
 * Holds a text label with its font and style settings and hands them to the renderer as one
 * TextAttribute. The effective size is fontSize times textScale, and textWidth measures that same
 * scaled size, so layout matches what is drawn.
 */
package com.galnero.xmlscore.drawscore

import app.logging.ScoreRenderer
import app.logging.TextAttribute
import app.logging.TextMeasure

class DrawItemText(var text: String, var x: Double, var y: Double) : DrawItem() {
    /**
     * Passing a null color here clears any item colour, so draw falls back to the base colour or
     * defaultColor.
     */
    constructor(text: String, x: Double, y: Double, fontSize: Double, color: Int? = null) : this(text, x, y) {
        this.fontSize = fontSize
        this.color = color
    }

    enum class Align {
        Left, Center, Right;

        companion object {
            fun fromText(s: String?): Align = when (s) {
                "middle" -> Center
                "end" -> Right
                else -> Left
            }
        }
    }

    var align = Align.Left
    var fontSize = 20.0
    var textScale = 1.0
    var bold = false
    var italic = false
    var scaleY = 1.0f
    var rotate = 0.0
    var glyph = true
    var fontName: String? = null

    override fun draw(canvas: ScoreRenderer, prop: DrawParam) {
        super.draw(canvas, prop)
        val text = text
        val x = prop.x(x)
        val y = prop.y(y)
        // The scaled size is computed before tof, for example 20.0 × 1.5 = 30.0.
        val tof = prop.tof(fontSize * textScale)
        val italic = italic
        val bold = bold
        val isGlyph = glyph
        val color = this.color ?: prop.baseColor ?: defaultColor
        val scaleY = scaleY
        val rotate = rotate
        val align = align
        val fontName = fontName
        canvas.drawText(text, x, y, tof, TextAttribute(color, bold, italic,align, scaleY,isGlyph,rotate, fontName))
    }

    fun textWidth(): Double = TextMeasure.measureText(text, fontSize * textScale)
}
