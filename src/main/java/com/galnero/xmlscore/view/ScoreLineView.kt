/*
 * Renders one score line by handing the canvas to a DrawScoreBase through a ScorePainter. The
 * painter gets the music glyph font paint and a shared map of typefaces keyed by font name. The
 * first instance loads that map from assets and every later one reuses it. Only the canvas changes
 * from frame to frame.
 */
package com.galnero.xmlscore.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import app.logging.ScorePainter
import com.galnero.xmlscore.drawscore.DrawScoreBase
import com.galnero.xmlscore.music.MusGlyphs
import com.galnero.xmlscore.util.Color

@SuppressLint("ViewConstructor")
@Suppress("OVERRIDE_BY_INLINE")
class ScoreLineView @JvmOverloads constructor(context: Context,
                                              var drawLine: DrawScoreBase,
                                              attrs: AttributeSet? = null, defStyle: Int = 0)
                                                  : View(context, attrs, defStyle) {


    /**
     * Paint for music glyphs, using the same font asset that is stored under the "Typeface" key.
     */
    private val defaultPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.createFromAsset(context.assets, "font/music_font.ttf")
        style = Paint.Style.FILL
        color = Color.BLACK
    }
    private val theCanvas: ScorePainter


    init {
        // Fonts load only while the shared map is empty, so the first view pays the asset loading
        // and later views reuse the same Typeface objects.
        if (defaultFonts.isEmpty()){
            defaultFonts["Typeface"] = Typeface.createFromAsset(context.assets, "font/music_font.ttf")
            defaultFonts["方正书宋"] = Typeface.createFromAsset(context.assets, "font/方正书宋.ttf")
            defaultFonts["方正仿宋"] = Typeface.createFromAsset(context.assets, "font/方正仿宋.ttf")
            defaultFonts["方正楷体"] = Typeface.createFromAsset(context.assets, "font/方正楷体.ttf")
            defaultFonts["方正黑体"] = Typeface.createFromAsset(context.assets, "font/方正黑体.ttf")
        }
        theCanvas = ScorePainter()
        // Set up once per view; onDraw only swaps the canvas.
        theCanvas.setGlyphPaint(defaultPaint)
        theCanvas.setTypefaces(defaultFonts)

    }


    private fun drawBorder(canvas: Canvas?) {

        val drawPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            // Alpha 0.5 and blue 1 round to 128 and 255, giving a half-transparent grey-blue fill.
            color = Color.argb(0.5F, 0.5F, 0.5F, 1F)
        }
        // Inset by 1 px; its height comes from drawLine rather than from the view.
        canvas?.drawRect(
            1F, 1F,
            (width - 2).toFloat(), (this.drawLine.height() - 2).toFloat(), drawPaint
        )
    }

    private fun drawGlyphs(canvas: Canvas?) {
        // Lays out 257 code points from 0x0120 upward in rows of 16 with 90 by 140 cells, e.g. i =
        // 17 lands at x 140, y 240.
        for (i in 0 until 0x101) {
            val x = (i % 16 * 90 + 50).toFloat()
            val y = (i / 16 * 140 + 100).toFloat()
            val test = String(Character.toChars(0x0120 + i))
            canvas?.drawText(
                test, x, y, defaultPaint
            )
        }
        val code = MusGlyphs.valueOf("ACCFlat").code
        canvas?.drawText(
            code, 100F, 100F, defaultPaint
        )

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        theCanvas.setCanvas(canvas)
        // drawLine is a var, so a line swapped in is used on the next draw.
        drawLine.draw(theCanvas)
    }

    companion object {
        /**
         * Typefaces by the font names that text items carry, shared by every line view.
         */
        val defaultFonts = mutableMapOf<String, Typeface>()
    }
}
