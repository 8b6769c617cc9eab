/*
 * Renders the header of a one-line score: a left margin block, stacked background bands, then
 * DrawHeader's glyph group drawn through a ScorePainter. updateData asks drawHeader for a new
 * width; when one comes back it stores it, then later on the UI thread lays the view out again,
 * rebuilds the bands and redraws. updateColor rebuilds the bands from the current colours without
 * touching layout. Bands are plain Rects in pixels, while header glyphs use units divided by zoom,
 * so margins are converted before being handed to drawHeader.
 */
package com.galnero.xmlscore.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import com.galnero.xmlscore.drawscore.DrawHeader
import com.galnero.xmlscore.music.ClefType
import com.galnero.xmlscore.util.Color

import app.logging.Logger
import app.logging.ScorePainter

@Suppress("OVERRIDE_BY_INLINE")
class ScoreHeadView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle), OnelineHeadView {

    override var leftMargin=0
    override var topMargin: Int=0
    /**
     * The setter recolours the left margin paint at once; setting null leaves the paint at its
     * previous colour.
     */
    override var headBgColor: Int? = null
        set(value) {
            field = value
            if (value != null) {
                leftPaint.color = value
            }
        }
    override var scoreWidth = 0
    override var scoreHeight = 0
    /**
     * Unscaled top; every layout call multiplies it by zoom.
     */
    var scoreTop = 0
    private val bgPaint = Paint()
    private val leftPaint = Paint()
    private val staffPaint = Paint()
    /**
     * Band rects with their paints in drawing order, rebuilt only by updateBgRects and read by
     * onDraw.
     */
    private val bgRects = ArrayList<Pair<Rect, Paint>>()
    override val defaultWidth: Int = 500

    @Suppress("DEPRECATION")
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.createFromAsset(context.assets, "font/music_font.ttf")
        style = Paint.Style.FILL
        color = Color.BLACK
    }

    /**
     * One painter reused for every frame; onDraw points it at the current canvas first.
     */
    private val theCanvas : ScorePainter = ScorePainter()
    override val drawHeader: DrawHeader = DrawHeader()

    init {
        setBackgroundColor(0)
    }

    private fun setPaintColor(
        color: Int,
        paint: Paint,
        mNeedWidth: Int,
    ) {
        // Opaque from 0 to half the width, then fading to transparent at the right end, e.g. width
        // 600 is solid to 300 and clear at 600; the input's own alpha is discarded.
        val mColors = intArrayOf(
            Color.argb(0xff, Color.red(color), Color.green(color), Color.blue(color)),
            Color.argb(0xff, Color.red(color), Color.green(color), Color.blue(color)),
            Color.argb(0x00, Color.red(color), Color.green(color), Color.blue(color))
        )
        val mPositions = floatArrayOf(0f, 0.5f, 1f)
        paint.shader = LinearGradient(
            0f,
            0f,
            (mNeedWidth).toFloat(),
            0f,
            mColors,
            mPositions,
            Shader.TileMode.MIRROR
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Covers 0..leftMargin over the full height in the colour last set through headBgColor,
        // left of where every band starts.
        if (leftMargin > 0) canvas.drawRect(0f, 0f, leftMargin.toFloat(), height.toFloat(), leftPaint)
        for (v in bgRects) {
            canvas.drawRect(
                v.first,
                v.second
            )
        }
        theCanvas.setCanvas(canvas)
        theCanvas.setGlyphPaint(paint)
        // Glyphs are placed in unscaled units, so topMargin is divided by zoom before it becomes
        // the base line.
        drawHeader._headDrawGroup.baseY = topMargin / zoom
        drawHeader._headDrawGroup.draw(theCanvas, drawHeader.param)
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Passes the view's own bounds from scoreTop, scoreWidth and scoreHeight in place of the
        // ones it was given.
        super.onLayout(
            changed, 0, (scoreTop * zoom).toInt(), scoreWidth, scoreHeight
        )
        Logger.get().i(
            "xmlscore",
            "headview onLayout, scoreTop=$scoreTop newWidth = $scoreWidth scoreHeight=$scoreHeight zoom=${zoom}"
        )
    }

    /**
     * Each staff gets a gap band above it in the head colour and a staff band four line heights
     * tall below it, then one last gap runs to scoreHeight. E.g. staffPos 100 and 300 with
     * lineH*zoom 10 give gaps 0..100, 140..300, 340..scoreHeight and staves 100..140, 300..340.
     */
    override fun updateBgRects(newWidth: Int) {
        bgRects.clear()
        // A transparent staff colour counts as unset, falling back to headBgColor and then to
        // white.
        val color = (staffBgColor?.takeIf { it != Color.TRANSPARENT }
            ?: headBgColor) ?: Color.WHITE
        setPaintColor(color, staffPaint, newWidth)
        // When headBgColor is null, gap bands fall back to white, like the staff bands.
        setPaintColor(headBgColor ?: Color.WHITE, bgPaint, newWidth)
        // Tracks the bottom of the previous staff band, so the next gap starts there.
        var top = 0
        for (v in drawHeader.staffPos) {
            val v = v.toDouble()
            bgRects.add(
                Pair(
                    Rect(leftMargin, top, newWidth, v.toInt()), bgPaint
                )
            )
            top = (v + 4 * drawHeader.lineH * zoom).toInt()
            bgRects.add(
                Pair(
                    Rect(leftMargin, v.toInt(), newWidth, top), staffPaint
                )
            )
        }
        // Trailing gap below the last staff, or the whole height when there are no staves.
        bgRects.add(
            Pair(
                Rect(leftMargin, top, newWidth, scoreHeight), bgPaint
            )
        )
    }

    override fun updateColor() {
        // The extra 100 px lets the bands reach past the view width, matching the width updateData
        // passes.
        updateBgRects(scoreWidth + 100)
        post {
            postInvalidate()
        }
    }

    override fun updateData(
        staveClefs: Map<Int, ClefType>,
        startX: Int,
        initStartX: Int,
        mainStart: Int,
        mainEnd: Int
    ) {
        // A non-null result is the header's new width; null skips relayout.
        val newWidth = drawHeader.updateData(
            staveClefs,
            startX,
            initStartX,
            mainStart,
            mainEnd
        )
        if (newWidth != null) {
            // Stored before posting, so onLayout and updateColor already use the new width before
            // the posted block runs.
            scoreWidth = newWidth
            post {
                // Layout and band rebuild run only when the size differs; the redraw happens
                // either way.
                if (width != newWidth || height != scoreHeight) {
                    layout(
                        0, (scoreTop * zoom).toInt(), newWidth, scoreHeight
                    )

                    Logger.get().i(
                        "xmlscore",
                        "headview layout, scoreTop=$scoreTop newWidth = $newWidth scoreHeight=$scoreHeight, leftMargin = $leftMargin"
                    )
                    updateBgRects(newWidth + 100)
                }
                postInvalidate()
            }
        } else if (width == 0 && scoreWidth != 0) {
            Logger.get().i("xmlscore", "headview width1, ${scoreWidth}, $height")
            // No new width was reported, but the view was never laid out and a width is known, so
            // the stored width is used right away.
            layout(0, (scoreTop * zoom).toInt(), scoreWidth, scoreHeight)
            Logger.get().i("xmlscore", "headview width2, ${scoreWidth}, $height")
        }
    }
}
