/*
 * Draws the playback cursor as a view that moveTo repositions by laying it out again. The normal
 * type is a solid block whose background is the cursor colour. The oneline type paints a 200 px
 * band that fades in toward the anchor, capped by a rounded bar at its right edge. setCursorType
 * stores the type before applying the colour, because setCursorColor picks background or gradient
 * from it and clears the cached shader so draw rebuilds both paints.
 */
package com.galnero.xmlscore.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

import app.logging.Logger
import com.galnero.xmlscore.view.IScoreView.CursorType

@Suppress("OVERRIDE_BY_INLINE")
class AndroidCursorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle),
    CursorView {

    private val defaultCursorColor = 0xFFFFA349.toInt()
    private var cursorColor = defaultCursorColor
    /**
     * Width actually drawn: moveTo fixes it at 200 for the oneline type, otherwise it equals the
     * bar width.
     */
    private var cursorW = 200
    private var cursorH = 120
    private var barW = 20
    private val backgroundPaint = Paint()
    private val barPaint = Paint()
    private var cursorType = CursorType.normal
    /**
     * Cached gradient; null marks both paints as stale, so the next draw calls updatePaint to
     * rebuild them.
     */
    private var gradientShader: LinearGradient? = null

    @SuppressLint("DrawAllocation")
    private fun updatePaint(): Unit {
        // While a shader is cached nothing changes, so a new colour only shows after
        // setCursorColor has nulled it.
        if (gradientShader != null) return
        //渐变色需要先根据透明度，重新构造颜色
        val r = Color.red(cursorColor)
        val g = Color.green(cursorColor)
        val b = Color.blue(cursorColor)
        // Only the RGB of the cursor colour is kept; alpha rises from 0 at x 0 to 60 at x cursorW,
        // whatever alpha the cursor colour had.
        val mColors = intArrayOf(
            Color.argb(0, r, g, b), Color.argb(60, r, g, b)
        )
        val mPositions = floatArrayOf(0f, 1f)
        Logger.get().i("xmlscore", "updatePaint cursorW=$cursorW")
        gradientShader = LinearGradient(
            0f,
            0f,
            (cursorW).toFloat(),
            0f,
            mColors,
            mPositions,
            Shader.TileMode.MIRROR
        )

        backgroundPaint.shader = gradientShader
        barPaint.color = (cursorColor)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // Only the oneline type draws here; a normal cursor shows just the solid background from
        // setCursorColor.
        if (cursorType == CursorType.onelineCursor) {
            if (gradientShader == null) updatePaint()
            //渐变色
            canvas.drawRect(0.0f, 0.0f, cursorW.toFloat(), cursorH.toFloat(), backgroundPaint)
            //画块
            canvas.drawRoundRect(
                (cursorW - barW).toFloat(),
                0.0f,
                (cursorW).toFloat(),
                cursorH.toFloat(),
                barW / 2.0f,
                barW / 2.0f,
                barPaint
            )
        }
    }

    fun moveTo(x: Int, y: Int, width: Int, height: Int): Unit {
        cursorH = height
        barW = width
        if (cursorType == CursorType.onelineCursor) {
            // The view ends at the anchor x and reaches 200 px to its left, so the bar sits just
            // left of x, e.g. x 500 and width 20 give bounds 300..500 and a bar at 480..500.
            cursorW = 200
            layout(x - 200, y, x, y + height)
        } else {
            //绘制竖线的场景，cursorW == barW
            cursorW = width
            layout(x, y, x + width, y + height) // 布局强制移动
        }
    }

    /**
     * A null colour falls back to the default orange value.
     */
    override fun setCursorColor(typedColor: Int?) {
        cursorColor = typedColor ?: defaultCursorColor
        // Normal cursors show only this background; other types clear it and drop the shader so
        // the next draw paints gradient and bar in the new colour.
        if (cursorType == CursorType.normal){
            setBackgroundColor(cursorColor)
        } else {
            setBackgroundColor(0)
            gradientShader = null
            invalidate()
        }
    }

    /**
     * The type is stored first because setCursorColor branches on it.
     */
    override fun setCursorType(type: CursorType, typedColor: Int?) {
        cursorType = type
        setCursorColor(typedColor)
    }


}
