/*
 * Draws score primitives onto an Android Canvas held in mutable state. Callers set the canvas,
 * glyph paint and typeface map, then call the ScoreRenderer draw methods. Every draw goes through
 * a safe call, so with no canvas set nothing is drawn. Two reused Paints carry state between
 * calls: pp serves only drawPath, while sp is shared by the line, wave, circle, curve and
 * rectangle methods, so any setting one of them leaves untouched carries over from the previous
 * call. drawText may rotate the canvas around the text anchor.
 */
package app.logging

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.PathItem
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws score elements onto an Android Canvas using the ScoreRenderer interface.
 */
class ScorePainter : ScoreRenderer {
    private var canvas: Canvas? = null
    /**
     * Must be non-null before drawText draws non-italic glyph text, and drawText changes this
     * Paint in place.
     */
    private var glyphPaint: Paint? = null
    private var typefaces: Map<String, Typeface>? = null
    private var sp = Paint().apply { isAntiAlias = true }
    private var pp = Paint()

    fun setCanvas(canvas: Canvas?) {
        this.canvas = canvas
    }

    fun setGlyphPaint(paint: Paint?) {
        this.glyphPaint = paint
    }

    fun setTypefaces(typefaces: Map<String, Typeface>?) {
        this.typefaces = typefaces
    }

    /**
     * Strokes a wave of width dY that rises by y0, runs straight and falls back. Example: x=0,
     * y=10, x1=100, y1=10, y0=5 rises to (6, 5), runs to (88, 5) and falls to (94, 10). Color
     * comes from whatever sp last held.
     */
    override fun drawWave(x: Float, y: Float, x1: Float, y1: Float, y0: Float, dY: Float) {
        sp.setStrokeWidth(dY)
        sp.style = Paint.Style.STROKE
        val p = Path()
        p.moveTo(x, y)
        p.quadTo(x + y0 / 3f, y - y0, x + 1.2f * y0, y - y0)
        p.lineTo(x1 - 2 * (1.2f * y0), y1 - y0)
        p.quadTo(x1 - 1.2f * y0 - y0 / 3f, y1 - y0, x1 - 1.2f * y0, y1)
        canvas?.drawPath(p, sp)
    }

    /**
     * Scales param i with no origin offset, for lengths such as a radius or arrow length.
     */
    private fun Float(item: PathItem, scale: Double, i: Int): Float {
        return (item.params[i].toDouble() * scale).toFloat()
    }

    // Even indices are x coordinates, odd indices are y coordinates
    private fun Float(item: PathItem, scale: Double, x: Float, y: Float, i: Int): Float {
        // Example: params [3, 4], scale 2 and origin (10, 20) give 16 for index 0 and 28 for index
        // 1.
        return (item.params[i].toDouble() * scale + (if (i % 2 == 0) x else y)).toFloat()
    }

    override fun drawPath(
        x: Float,
        y: Float,
        pathItems: List<PathItem>,
        scale: Double,
        width: Double,
        color: Int,
        fillColor: Int?,
        round: Boolean?,
    ) {
        // Stroke width scales like the coordinates; a non-null fillColor fills the path and color
        // is then ignored.
        pp.strokeWidth = (width * scale).toFloat()
        pp.strokeCap = if (round == true) Paint.Cap.ROUND else Paint.Cap.BUTT
        pp.style = if (fillColor != null) Paint.Style.FILL else Paint.Style.STROKE
        pp.color = fillColor ?: color
        val p = Path()
        // lx/ly track the current point in canvas coordinates so LArrow can take its direction
        // from the previous point.
        var lx: Float = x
        var ly: Float = y
        for (pi in pathItems) {
            when (pi.type) {
                PathItem.Type.M -> {
                    lx = Float(pi, scale, x, y, 0)
                    ly = Float(pi, scale, x, y, 1)
                    p.moveTo(lx, ly)
                }

                PathItem.Type.L -> {
                    lx = Float(pi, scale, x, y, 0)
                    ly = Float(pi, scale, x, y, 1)
                    p.lineTo(lx, ly)
                }

                // Four params make a quadratic curve and six a cubic one, each ending on the last
                // pair; any other count adds nothing and keeps the current point.
                PathItem.Type.C -> if (pi.params.size == 4) {
                    lx = Float(pi, scale, x, y, 2)
                    ly = Float(pi, scale, x, y, 3)
                    p.quadTo(
                        Float(pi, scale, x, y, 0),
                        Float(pi, scale, x, y, 1),
                        lx,
                        ly
                    )
                } else if (pi.params.size == 6) {
                    lx = Float(pi, scale, x, y, 4)
                    ly = Float(pi, scale, x, y, 5)
                    p.cubicTo(
                        Float(pi, scale, x, y, 0),
                        Float(pi, scale, x, y, 1),
                        Float(pi, scale, x, y, 2),
                        Float(pi, scale, x, y, 3),
                        lx,
                        ly
                    )
                }

                // Closes the subpath without updating lx/ly.
                PathItem.Type.Z -> p.close()
                // Params are centre x, centre y and radius; the centre becomes the current point.
                PathItem.Type.Circle -> {
                    lx = Float(pi, scale, x, y, 0)
                    ly = Float(pi, scale, x, y, 1)
                    p.addCircle(
                        lx,
                        ly,
                        Float(pi, scale, 2),
                        Path.Direction.CW
                    )
                }

                // Draws a line to the tip, then an arrowhead whose back corners lie arrowLen from
                // the tip at 0.25 radians either side of the reversed direction. Example: from (0,
                // 0) to tip (10, 0) with arrowLen 4 the corners fall near (6.12, -0.99) and (6.12,
                // 0.99).
                PathItem.Type.LArrow -> {
                    val x2 = Float(pi, scale, x, y, 0);
                    val y2 = Float(pi, scale, x, y, 1)
                    val arrowLen = Float(pi, scale, 2)
                    val ar = atan2((y2 - ly).toDouble(), (x2 - lx).toDouble()).toFloat()
                    val alx = x2 - arrowLen * cos(ar + 0.25f)
                    val aly = y2 - arrowLen * sin(ar + 0.25f)
                    val arx = x2 - arrowLen * cos(ar - 0.25f)
                    val ary = y2 - arrowLen * sin(ar - 0.25f)

                    p.lineTo(x2, y2)
                    p.lineTo(alx, aly)
                    p.lineTo(arx, ary)
                    p.lineTo(x2, y2)
                    ly = y2
                    lx = x2
                }

                else -> {}
            }
        }
        canvas?.drawPath(p, pp)
    }

    override fun drawText(text: String, x: Float, y: Float, size: Float, ta: TextAttribute) {
        // Italic text always gets a new serif Paint, even for glyphs; other non-glyph text gets a
        // plain anti-aliased Paint; glyph text reuses glyphPaint.
        val pw = if (ta.italic) {
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = Typeface.create(
                    Typeface.SERIF,
                    (if (ta.bold) 3 else 2)
                )
                style = Paint.Style.FILL
            }
        } else if (!ta.isGlyph) {
            Paint(Paint.ANTI_ALIAS_FLAG)
        } else glyphPaint!!
        // A font name overrides the typeface chosen above; a name missing from the map sets it to
        // null.
        if (ta.fontName != null && typefaces != null) {
            pw.typeface = typefaces!!.get(ta.fontName)
        }
        pw.textAlign = when (ta.textAlign) {
            DrawItemText.Align.Right -> Paint.Align.RIGHT
            DrawItemText.Align.Center -> Paint.Align.CENTER
            else -> Paint.Align.LEFT
        }
        pw.style = Paint.Style.FILL
        pw.isFakeBoldText = ta.bold
        pw.textSize = size

        pw.color = ta.color
        // A non-unit scaleY grows the size and narrows the width by the same factor: scaleY 2 and
        // size 10 give textSize 20 and textScaleX 0.5.
        if (ta.scaleY == 1.0f) {
            pw.textScaleX = 1.0f
        } else {
            pw.textScaleX = 1 / ta.scaleY
            pw.textSize = size * ta.scaleY
        }
        // Rotation is in degrees around the anchor and is undone after drawing so later draws are
        // not rotated.
        if (ta.rotate != null) canvas?.rotate(ta.rotate.toFloat(), x, y)
        canvas?.drawText(text, x, y, pw)
        if (ta.rotate != null) canvas?.rotate(-ta.rotate.toFloat(), x, y)
    }

    override fun drawLine(
        x: Float,
        y: Float,
        x1: Float,
        y1: Float,
        width: Float,
        color: Int,
        b: Boolean
    ) {
        sp.style = Paint.Style.STROKE
        sp.strokeWidth = width
        sp.color = color
        // Dashes are 5 on and 5 off.
        sp.pathEffect = if (b) {
            sp.style = Paint.Style.STROKE
            DashPathEffect(floatArrayOf(5f, 5f), 0f)
        } else {
            null
        }
        canvas?.drawLine(x, y, x1, y1, sp)
        // Cleared so other methods sharing sp do not draw dashed.
        sp.pathEffect = null
    }

    override fun drawCircle(x: Float, y: Float, sz: Float, fillColor: Int?, strokeColor: Int?) {
        // Without a fill color a width-1 outline uses strokeColor, or sp's previous color when
        // that is also null.
        if (fillColor != null) {
            sp.style = Paint.Style.FILL
            sp.color = fillColor
            sp.strokeWidth = 0f
        } else {
            sp.style = Paint.Style.STROKE
            sp.strokeWidth = 1.0f
            if (strokeColor != null) sp.color = strokeColor
        }
        canvas?.drawCircle(x, y, sz, sp)
    }

    override fun drawCurve(
        x: Float,
        y: Float,
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        x3: Float,
        y3: Float,
        color: Int
    ) {
        sp.strokeWidth = 1.0f
        sp.style = Paint.Style.STROKE
        sp.color = color
        val p = Path()
        p.moveTo(x, y)
        p.cubicTo(x1, y1, x2, y2, x3, y3)
        canvas?.drawPath(p, sp)
    }

    override fun drawRectangle(
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        borderColor: Int,
        fillColor: Int?,
        rr: Double?
    ) {
        // Only the color is restored; style and stroke width stay changed for the next sp user.
        var save = sp.color
        if (fillColor != null) {
            sp.style = Paint.Style.FILL
            sp.color = fillColor
        } else {
            sp.style = Paint.Style.STROKE
            sp.color = borderColor
        }
        sp.strokeWidth = 1.0f
        if (rr != null)
            // rr serves as both the x and y corner radius.
            canvas?.drawRoundRect(x1, y1, x2, y2, rr.toFloat(), rr.toFloat(), sp)
        else
            canvas?.drawRect(x1, y1, x2, y2, sp)
        sp.color = save
    }
}
