/*
 * Renders a DrawFree model and forwards touch input to it. Each onDraw points one reused
 * ScorePainter at the current canvas and draws the model's head draw group with the model's param.
 * Touch points are divided by the param's zoom before they are passed on, and move and up events
 * schedule a redraw.
 */
package com.galnero.xmlscore

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import app.logging.ScorePainter
import com.galnero.xmlscore.drawscore.DrawFree

@SuppressLint("ViewConstructor")
class ScoreDrawingView constructor(
    context: Context,
    var drawingData: DrawFree,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr) {

    /**
     * Created once in init; its target canvas is replaced on every draw pass.
     */
    private val theCanvas: ScorePainter

    init {
        setBackgroundColor(Color.TRANSPARENT)
        val layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, // 宽度：匹配父容器的宽度
            ViewGroup.LayoutParams.MATCH_PARENT // 高度：匹配父容器的高度
        )
        layoutParams.leftMargin = 0
        layoutParams.topMargin = 0
        layoutParams.rightMargin = 0
        layoutParams.bottomMargin = 0

        this.layoutParams = layoutParams
        theCanvas = ScorePainter()
        // Black, filled, anti-aliased paint given to the painter for glyphs.
        var formatPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        formatPaint.style = Paint.Style.FILL
        formatPaint.color = Color.BLACK
        theCanvas.setGlyphPaint(formatPaint)


    }

    fun getZoom(): Double {
        return drawingData.param.zoom
    }
    fun setZoom(value: Double) {
        drawingData.param.zoom=value
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        theCanvas.setCanvas(canvas)
        drawingData._headDrawGroup.draw(theCanvas, drawingData.param)

    }



    fun touchDown(x: Float, y: Float) {
        // Converts screen to model coordinates: zoom 2.0 turns (100, 40) into (50.0, 20.0). Unlike
        // move and up, no redraw is posted here.
        drawingData.touchDown(x / getZoom(), y / getZoom())
    }

    fun touchMove(x: Float, y: Float) {
        drawingData.touchMove(x / getZoom(), y / getZoom())
        postInvalidate()
    }

    fun touchUp(x: Float, y: Float) {
        drawingData.touchUp(x / getZoom(), y / getZoom())
        postInvalidate()
    }


}
