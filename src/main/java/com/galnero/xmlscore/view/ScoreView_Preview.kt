/*
 * Manages a floating preview strip that shows the score line a cursor jump is heading to when that
 * line lies outside the visible window. processPreviewLine decides what to do from the current and
 * target line indices and then builds, reuses or dismisses the strip. The strip is a ScorePageView
 * that redraws the first page's drawing, is scrolled so only the target line shows, and is laid
 * over the top of the vertical scroll view. nextScorePageView holds the strip and previewLine
 * holds its line index; both must be cleared together with the view's removal so that a new strip
 * can be built.
 */
package com.galnero.xmlscore.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.galnero.xmlscore.util.Color

/**
 * Dismisses the strip by scrolling the real score to the line the strip showed, then plays a short
 * tinted band that holds still for about the first half of the 600 ms and then slides down to the
 * window's height before removing itself.
 */
private fun hidePreviewLine(scoreView: AndroidScoreView, preview: ScorePageView) {
    scoreView.nextScorePageView = null
    // The strip was scrolled to its line's top in showPreviewLine, so copying its scrollY puts
    // that same line at the top of the real view.
    scoreView.curY = preview.scrollY
    scoreView.scrollView.scrollTo(scoreView.curX, scoreView.curY)

    scoreView.removeView(preview)

    val animCursor = View(scoreView.context)
    animCursor.setBackgroundColor(Color.argb(76, 211, 180, 145))
    animCursor.layoutParams = ViewGroup.LayoutParams(preview.width, scoreView.scrollView.height)
    // The band starts just below where the strip sat, so it covers the region that the strip had
    // been hiding.
    animCursor.y = scoreView.verScrollView.y + preview.height
    animCursor.x = scoreView.verScrollView.x
    scoreView.addView(animCursor)

    val slideIn = ObjectAnimator.ofInt(
        animCursor, "top",
        animCursor.top, animCursor.top, scoreView.scrollView.height
    )
    slideIn.setDuration(600)
    slideIn.addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
            scoreView.removeView(animCursor)
        }

    })
    slideIn.start()
}

/**
 * Shows the strip for a backward jump whose target top is more than 50 px above the scroll
 * position, or for a forward jump of two or more lines whose bottom falls below the window. For
 * example, curLine 5, nextLine 2, top 100, scrollY 400 gives 150 < 400, so it returns true. A jump
 * to the very next line never shows the strip.
 */
private fun needShowPreviewLine(scoreView: AndroidScoreView, curLine: Int, nextLine: Int, line: ScoreLineView): Boolean {
    var needShow = false
    if (nextLine < curLine) {
        //跳回前面的行，目标行在可见区域上方
        if (line.top + 50 < scoreView.verScrollView.scrollY) {
            needShow = true
        }
    } else {
        if (nextLine > curLine + 1) {
            //向后跳过一行以上，目标行在可见区域下方
            if (line.bottom > scoreView.verScrollView.scrollY + scoreView.scoreHeight) {
                needShow = true
            }
        }
    }
    return needShow
}
/**
 * @param curLine 当前光标所在行索引
 * @param nextLine 目标行索引
 * @param measureIndex 当前小节号
 * @param maxHeight 两行合计高度的上限
 * @return false: 两行高度超过上限，不显示预览行
 */
fun AndroidScoreView.processPreviewLine(curLine:Int, nextLine:Int, measureIndex:Int,maxHeight:Int):Boolean {
    val page = pageViews.first()
    var needShow = false
    val curMusLine = page.scoreLineViews.let {
        it.get(curLine)
    }
    val nextMusLine = page.scoreLineViews.let {
        it.get(nextLine)
    }
    //若超过一页显示两行，则不再显示前面预览行
    if ((curMusLine.height + nextMusLine.height) > (maxHeight * 0.99)) {
        nextScorePageView?.let {
            hidePreviewLine(this,it)
        }
        return false
    } else if (needShowPreviewLine(this,curLine,nextLine,nextMusLine)) {
        if (nextScorePageView != null) {
            // The strip is rebuilt when it shows a different line or has been detached.
            // removePreviewLine nulls nextScorePageView, so the check below then creates a new
            // one.
            if (nextLine != previewLine || nextScorePageView?.parent == null) {
                //如果跳到下一行的预览行已被销毁,则需要先销毁下一预览行（再重新生成，）
                removePreviewLine()
            }
        }
        if (nextScorePageView == null) {
            previewLine = nextLine
            showPreviewLine(this,measureIndex, nextMusLine)
            needShow = true
        } else {
            scrollForPreviewLine(this,curMusLine)
            needShow = true
        }
    } else if (nextScorePageView != null) {
        nextScorePageView?.let {
            hidePreviewLine(this,it)
        }
        needShow = true
    } else if (nextLine < curLine && nextMusLine.top < verScrollView.scrollY) {
        needShow = true
    } else {
        needShow = false
    }
    return needShow
}

fun AndroidScoreView.removePreviewLine() {
    val previewTemp = nextScorePageView ?: return
    removeView(previewTemp)
    nextScorePageView = null
    cursorTick = null
}

/**
 * Receives the current line, not the target line. It does nothing when that line already fits
 * between the strip's bottom edge and the window's bottom; otherwise it moves the scroll so the
 * line starts just under the strip.
 */
private fun scrollForPreviewLine(scoreView: AndroidScoreView, line: ScoreLineView):Boolean {
    if (scoreView.nextScorePageView == null) {
        return false
    }
    val nextHeight = scoreView.nextScorePageView!!.height
    if (scoreView.scrollView.scrollY + nextHeight <= line.top &&
            scoreView.scrollView.scrollY + scoreView.scoreHeight >= line.bottom
    ) {
        //预览行已在滚动的内容（scrollView的窗口）内
        return false
    }
    scoreView.scrollAnim?.cancel()
    scoreView.scrollAnim = null
    // For example, line.top 800 and a strip height of 200 scroll to 600, so the 200 px that the
    // strip covers lie above the current line. Any running scroll animation is cancelled first so
    // it cannot override this position.
    scoreView.curY = line.top - nextHeight
    scoreView.scrollView.scrollTo(scoreView.curX,scoreView.curY)
    scoreView.postDelayed({
        //若未滚动到位，再滚动一次
        if (scoreView.scrollView.scrollY != scoreView.curY) {
            scoreView.scrollView.scrollTo(scoreView.curX, scoreView.curY)
        }
    }, 300)
    return true
}

private fun showPreviewLine(scoreView: AndroidScoreView, index: Int, line: ScoreLineView) {
    if (scoreView.nextScorePageView != null) {
        return
    }
    // The strip shares the first page's drawing and is sized to exactly one line's height.
    val scorePage = scoreView.pageViews.first()
    val lineTopInScore = line.top
    var cursorTop = line.top
    var cursorHeight = line.height
    val nextPageHeight = line.height
    var cursorLeft = 0

    if (scoreView.score != null) {
        val pos = scoreView.score!!.getCursorPos(index, 0, 0.0, null, null, scoreView.cursorTick, scoreView.cursorProp)
        if (pos != null) {
            // The highlight band covers the whole line by default. It narrows to the cursor's
            // measure only when a cursor position exists and calcTurnOnePage returns non-null;
            // hMore pads it above and below.
            if (scoreView.score!!.calcTurnOnePage(
                    pos, scoreView.curY,scoreView.curY,
                    scoreView.contentView.height, scoreView.scoreHeight, scoreView.cursorProp) != null) {
                cursorLeft = pos.measureX.toInt()
                cursorTop = (pos.y - pos.hMore).toInt()
                cursorHeight = (pos.h + 2 * pos.hMore).toInt()
            }
        }
    }

    scoreView.nextScorePageView = ScorePageView(
        scorePage.context, scorePage.drawScorePage,
        scoreView.scrollView.width, scoreView.scrollView.height,
        scoreView.displayMode == IScoreView.DisplayMode.OneLine
    )
    var previewRepeatColor = Color.argb(229, 255, 255, 255)
    var previewRepeatLineColor = Color.rgb(236, 231, 219)
    // A custom color keeps its hue at 90% alpha, and the band line uses 90% of each channel. For
    // example, alpha 200 and red 100 become 180 and 90.
    scoreView.score?.prop?.previewRepeatColor?.let {
        val r = Color.red(it)
        val g = Color.green(it)
        val b = Color.blue(it)
        previewRepeatColor = Color.argb(
            Color.alpha(it) * 9 / 10,
            r, g, b
        )
        previewRepeatLineColor = Color.rgb(
            r * 9 / 10, g * 9 / 10, b * 9 / 10
        )
    }
    scoreView.nextScorePageView!!.setBackgroundColor(previewRepeatColor)
    val lp = FrameLayout.LayoutParams(scorePage.width, nextPageHeight)
    scoreView.nextScorePageView!!.x = scoreView.verScrollView.x
    scoreView.nextScorePageView!!.y = scoreView.verScrollView.y
    scoreView.nextScorePageView!!.layoutParams = lp

    val cursorView = View(scorePage.context)
    val cursorLp: ViewGroup.MarginLayoutParams = ViewGroup.MarginLayoutParams(scorePage.width, cursorHeight)
    cursorLp.leftMargin = cursorLeft
    cursorLp.topMargin = cursorTop
    cursorView.layoutParams = cursorLp
    scoreView.clipChildren = true
    cursorView.setBackgroundColor(previewRepeatLineColor)
    // Index 0 puts the band beneath the strip's other children. Its margins are in score
    // coordinates, which line up because the strip is scrolled to lineTopInScore.
    scoreView.nextScorePageView!!.addView(cursorView, 0)
    scoreView.nextScorePageView!!.scrollTo(0, lineTopInScore)

    scoreView.addView(scoreView.nextScorePageView)
}
