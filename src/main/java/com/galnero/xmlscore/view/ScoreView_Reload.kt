/*
 * Rebuilds the score's page views for the current size and display mode and restores the views
 * that depend on them. reloadAll drops any preview strip and the old pages, lets the score re-lay
 * itself out, creates one ScorePageView per draw page, and then moves the shared content view into
 * the vertical scroll view for OnePage mode or into the horizontal one for other modes.
 * addHeadView and updateCursorView attach mode-specific overlays, and the cursor is shown only on
 * a later post so that it runs after layout.
 */
package com.galnero.xmlscore.view

import android.view.View
import app.logging.Logger
import com.galnero.xmlscore.drawscore.DrawScoreLine
import com.galnero.xmlscore.music.MusScore

private const val TAG = "xmlScore.scoreView"

/**
 * The fixed staff header is used only in OneLine mode for non-jianpu scores. Its staves come from
 * the last DrawScoreLine on the first draw page, and hidden staves are skipped.
 */
private fun addHeadView(scoreView: AndroidScoreView, score: MusScore, curPageHeight: Int) {
    if (scoreView.scoreDisplayMode == IScoreView.DisplayMode.OneLine && !score.prop.jianpu) {
        if (scoreView._onelineHeadView.parent == null) {
            scoreView.addView(scoreView._onelineHeadView)
        }
        scoreView._onelineHeadView.staffBgColor = score.prop.staffBgColor
        scoreView._onelineHeadView.headBgColor = scoreView.previewRepeatColor ?: scoreView.bgColor
        scoreView._onelineHeadView.zoom = score.prop.zoom
        val firstLine = score.drawPages.first().drawLines.findLast { it is DrawScoreLine } as DrawScoreLine?
        if (firstLine != null) {
            val line = firstLine.musLine
            val staves = mutableListOf<Int>()
            val staffY = mutableListOf<Double>()
            val clef = mutableListOf<Double>()
            val staffLines = mutableListOf<Map<Int, Int>>()
            // index counts every staff, hidden ones included, so isHidden receives each staff's
            // position in the full list.
            var index = 0
            line.lineStaves.forEach { staff ->
                if (!score.prop.isHidden(staff,index++)) {//未被隐藏的才显示
                    staves.add(staff.staves)
                    staffY.add(staff.staffY)
                    // The gap between the staves of a part, as the score places them. A null
                    // staffLines becomes an empty map.
                    clef.add(staff.distances.getOrElse(1) { 0.0 })
                    staffLines.add(staff.staffLines ?: mapOf<Int, Int>())
                }
            }
            val beginX = firstLine.drawGroup.baseY+firstLine.pos.y
            scoreView._onelineHeadView.scoreTop = 0
            scoreView._onelineHeadView.scoreHeight = curPageHeight -  scoreView._onelineHeadView.scoreTop
            // A null onelineLeftMargin falls back to 10.
            scoreView._onelineHeadView.leftMargin = scoreView.padLeft + (scoreView.onelineLeftMargin ?: 10)
            scoreView._onelineHeadView.topMargin = scoreView.padTop
            scoreView._onelineHeadView.initStaves(staves, staffY, clef, staffLines, beginX, score.prop.lineH)
            // The clef is refreshed only after initStaves has replaced the staves.
            scoreView.updateCurClef(0)
        }
    } else {
        scoreView.removeView(scoreView._onelineHeadView)
    }
}

/**
 * 重建所有页面视图并重新布局
 */
fun AndroidScoreView.reloadAll(source: String) {
    // Returns without changing anything when no mode is set or the view has not been measured yet.
    if (scoreDisplayMode == IScoreView.DisplayMode.None) return
    if (scoreWidth <= 0 || scoreHeight <= 0) return
    // The strip is removed first because it draws pages that are about to be replaced.
    if (nextScorePageView != null) {
        removeView(nextScorePageView)
        nextScorePageView = null
        cursorTick = null
    }
        contentView.removeView(cursorView)
        pageViews.forEach {
            contentView.removeView(it)
        }
        pageViews.clear()
        curX = 0
        curY = 0
        score?.let { score->
            setPropParam()
            val maxW = scoreWidth - scrollView.paddingLeft - scrollView.paddingRight
            val maxH = scoreHeight - scrollView.paddingTop - scrollView.paddingBottom
            cursorProp.curOnelineCursorPos =
                cursorProp.onelineCursorPos ?: (maxW / (if (maxW > maxH) 3 else 2))
            score.setDisplayMode(
                scoreDisplayMode, maxW.toDouble(), maxH.toDouble(),
                scoreHeight.toDouble() / scoreWidth, onelineLeftMargin, cursorProp.curOnelineCursorPos
            )
            Logger.getInstance().i(
                TAG,
                "total draw items ${score.prop.drawItemNum}, source:($source), " +
                "scoreWidth:${scoreWidth}, scoreHeight:${scoreHeight}  pages: ${score.drawPages.size}")
            // If there are no pages, the head view and the posted showCursor are skipped.
            if (score.drawPages.isEmpty()) {
                return
            }
            for (i in score.drawPages.indices) {
                var newView = ScorePageView(
                    context, score.drawPages[i],
                    scoreWidth, scoreHeight, displayMode == IScoreView.DisplayMode.OneLine
                )
                contentView.addView(newView)
                pageViews.add(newView)
            }
            updateCursorView()
            val page1 = score.drawPages.first()
            contentView.layoutParams.width = page1.right()
            contentView.layoutParams.height = page1.bottom()

            // The content view is moved only when it sits in the wrong container, and _scrollView
            // is repointed to match.
            if (scoreDisplayMode == IScoreView.DisplayMode.OnePage) {
                if (contentView.parent == horScrollView) {
                    horScrollView.removeAllViews()
                    horScrollView.visibility = View.INVISIBLE
                    verScrollView.addView(contentView)
                    verScrollView.visibility = View.VISIBLE
                    _scrollView = verScrollView
                }
            } else {
                if (contentView.parent == verScrollView) {
                    verScrollView.removeAllViews()
                    verScrollView.visibility = View.INVISIBLE
                    horScrollView.addView(contentView)
                    horScrollView.visibility = View.VISIBLE
                    _scrollView = horScrollView
                }
            }
            addHeadView(this, score, page1.bottom())
        }
        post {
            showCursor()
        }
}


/**
 * In smooth OneLine mode the cursor is attached to this view, so it stays fixed while the content
 * scrolls. Otherwise it goes into contentView at index 0, below the pages, and scrolls with them.
 */
fun AndroidScoreView.updateCursorView() {
    if (cursorView.parent == this) {
        removeView(cursorView)
    }
    if (cursorProp.onelineScrollMode == IScoreView.OnelineScrollMode.Smooth && scoreDisplayMode == IScoreView.DisplayMode.OneLine) {
        addView(cursorView)
    } else {
        contentView.addView(cursorView,0)
    }
    setCursorType(if (scoreDisplayMode == IScoreView.DisplayMode.OneLine) IScoreView.CursorType.onelineCursor else IScoreView.CursorType.normal, cursorProp.cursorColor)
}
