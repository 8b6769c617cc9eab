/*
 * Immutable text options that ScorePainter.drawText reads to choose paint, alignment, scaling and
 * rotation.
 */
package app.logging

import com.galnero.xmlscore.drawscore.DrawItemText

data class TextAttribute(
    val color: Int,
    val bold: Boolean,
    val italic: Boolean,
    val textAlign: DrawItemText.Align,
    val scaleY: Float,
    val isGlyph: Boolean,
    val rotate: Double?,
    val fontName: String?
)
