/*
 * Builds the view for one drawn page: a frame positioned by margins at the page's left and top and
 * sized to the page, holding one ScoreLineView per drawn line, each placed by margins inside it.
 * Every line view goes into lineViews, and those whose line is a DrawScoreLine also go into
 * scoreLineViews. onScroll takes the scroll offsets and makes an INVISIBLE line view visible once
 * its rectangle, shifted by the page origin, overlaps the scrollViewWidth by scrollViewHeight
 * window that starts at dx, dy. The constructor runs onScroll(0, 0) once after adding all lines.
 */
package com.galnero.xmlscore.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import app.logging.Logger
import com.galnero.xmlscore.drawscore.DrawScoreLine
import com.galnero.xmlscore.drawscore.DrawScorePage

class ScorePageView @JvmOverloads constructor(
    context: Context, val drawScorePage: DrawScorePage, private val scrollViewWidth: Int,
    private val scrollViewHeight: Int, alignToNext: Boolean, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    val lineViews = mutableListOf<ScoreLineView>()
    val scoreLineViews = mutableListOf<ScoreLineView>()

    init {
        var lp = ViewGroup.MarginLayoutParams(drawScorePage.width(), drawScorePage.height())
        lp.leftMargin = drawScorePage.left()
        lp.topMargin = drawScorePage.top()
        layoutParams = lp

        var i = 0
        for (line in drawScorePage.drawLines) {
            val idx = i++
            val v = ScoreLineView(context, line)
            var left = line.left()
            // With alignToNext, each line except the last is widened to reach the next line's left
            // edge, e.g. left 100 and next left 400 give width 300; if the next line starts at or
            // before this one (a new row), the line's own width is kept.
            val width = if (alignToNext && idx < drawScorePage.drawLines.size - 1) {
                val leftNext = drawScorePage.drawLines[idx + 1].left()
                if (leftNext - left > 0) leftNext - left
                else line.width()
            } else
                line.width()
            lp = ViewGroup.MarginLayoutParams(width, line.height())
            lp.leftMargin = line.left()
            lp.topMargin = line.top()
            v.layoutParams = lp
            // Line views start VISIBLE, and onScroll only acts on views whose visibility is
            // INVISIBLE.
            v.visibility = VISIBLE
            lineViews.add(v)
            addView(v)
            if (line is DrawScoreLine) {
                scoreLineViews.add(v)
            }
        }
        onScroll(0, 0)
    }

    // Shows hidden line views that have scrolled into the visible area
    fun onScroll(dx: Int, dy: Int) {
        val pageLeft = drawScorePage.left()
        val pageTop = drawScorePage.top()
        // Returns when the window's right or bottom edge, in content coordinates, is still left of
        // or above the page origin, since no line of this page can be in view then.
        if (scrollViewWidth + dx < pageLeft || scrollViewHeight + dy < pageTop)
            return
        for (line in lineViews) {
            if (line.visibility != VISIBLE) {
                val lightLeft = ((line.layoutParams as? MarginLayoutParams)?.leftMargin
                    ?: line.left)
                val lightTop = ((line.layoutParams as? MarginLayoutParams)?.topMargin
                    ?: line.top)
                val lightWidth = line.layoutParams.width
                val lightHeight = line.layoutParams.height
                // Overlap test in content coordinates: the window spans dx to dx +
                // scrollViewWidth, and the line spans pageLeft + leftMargin to that plus its
                // width, e.g. page 0, margin 1200, width 300, window 1000 wide at dx 250 gives
                // 1250 >= 1200 and 250 <= 1500, so the line is shown.
                if (scrollViewWidth + dx >= pageLeft + lightLeft && scrollViewHeight + dy >= lightTop + pageTop &&
                    dx <= lightLeft + pageLeft + lightWidth && dy <= pageTop + lightTop + lightHeight &&
                    line.visibility == INVISIBLE
                ) {
                    line.visibility = VISIBLE
                    line.postInvalidate()
                    Logger.get().i(
                        "xmlscore", "show lineview scrollViewHeight=$scrollViewHeight  " + "$pageLeft, $pageTop, ${dx}, $dy, $lightLeft $lightTop, $lightWidth $lightHeight"
                    )
                }
            }
        }
    }
}
