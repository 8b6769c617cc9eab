/*
 * Extension functions on AndroidScoreView that move its scroll views to follow the playback
 * cursor. scrollDxy applies clamped relative moves to the shared curX and curY. turnPage branches
 * on the display mode: in OneLine it derives a target curX from the cursor and either
 * smooth-scrolls, jumps, or hands off to turnPageOneLine while cursorTick is set; in OnePage it
 * asks the score for a target Y and speed and animates verScrollView. curX, curY, curTarX,
 * scrollAnim and onelineScrollAnim persist on the view between calls, and a running animation is
 * cancelled or left running depending on what the next call targets.
 */
package com.galnero.xmlscore.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import app.logging.Logger
import com.galnero.xmlscore.music.MusScore
import kotlin.math.abs

internal fun AndroidScoreView.scrollDx(dx: Int) {
    scrollDxy(dx, 0)
}

internal fun AndroidScoreView.scrollDxy(dx: Int, dy: Int) {
    val width = this.width
    // Horizontal moves apply only when the content is wider than the view, and curX is clamped to
    // 0..contentWidth - width, e.g. content 3000, view 1000, curX 1900 and dx 300 give 2200,
    // clamped to 2000.
    if (dx != 0 && contentView.width > width) {
        curX += dx
        if (curX < 0)
            curX = 0
        else if (curX > contentView.width - width)
            curX = contentView.width - width
    }
    if (dy != 0 && contentView.layoutParams.height > this.height) {
        curY += dy
        if (curY < 0)
            curY = 0
        else if (curY > contentView.layoutParams.height - this.height)
            curY = contentView.height - this.height
    }
    contentView.scrollTo(curX, curY)
}

internal fun AndroidScoreView.turnPage(cursor: MusScore.CursorPos) {
    // Does nothing until the view has been laid out with a nonzero width.
    if (width < 1.0)
        return
    val w = this.width
    if (scoreDisplayMode == IScoreView.DisplayMode.OneLine) {
        // In Page mode the view stays put while the cursor is between 20% and 80% of the visible
        // width, e.g. width 1000, scrollX 500 and cursor.x 900 give 400, which is inside 200..800.
        if (onelineScrollMode == IScoreView.OnelineScrollMode.Page &&
            cursor.x - horScrollView.scrollX < w * 0.8 && cursor.x - horScrollView.scrollX > w * 0.2
        ) {
            // 在八成和两成之间的部分，不需要滚动
        } else {
            curX = cursor.x.toInt()
            // In Stave Page mode the cursor is placed after the left margin plus 120 scaled by
            // zoom, e.g. cursor.x 2000, margin 50 and zoom 1.5 give curX 1770; other modes
            // subtract the cursor's configured one-line offset instead.
            if (scoreMode == IScoreView.ScoreMode.Stave && onelineScrollMode == IScoreView.OnelineScrollMode.Page) {
                Logger.get().i(
                    "xmlscore", "headview page mode turnPage to curX=$curX cursor.x=${cursor.x} onelineCursorPos=$onelineCursorPos scoreWidth=" + w
                )
                curX -= ((onelineLeftMargin ?: 0) + 120.0 * score!!.prop.zoom).toInt()
                if (curX < 0)
                    curX = 0
                Logger.get().i(
                    "xmlscore", "headview page mode turnPage to curX=$curX score!!.prop.zoom = ${score!!.prop.zoom}"
                )
            } else
                curX -= cursorProp.curOnelineCursorPos
            updateCurClef(curX)
            // The scroll target is capped at the content width.
            val x = if (curX < contentView.width) curX else contentView.width
            if (onelineScrollMode == IScoreView.OnelineScrollMode.Page) {
                horScrollView.smoothScrollTo(x, 0)
            } else {
                if (cursorTick == null)
                    horScrollView.scrollTo(x, 0)
                else
                    turnPageOneLine(x)
            }
        }
    } else if (scoreDisplayMode == IScoreView.DisplayMode.OnePage) {
        var cursorLineChanged = false
        // Without full line information any preview line is removed; if processPreviewLine reports
        // that it handled the move, a pending scroll animation is cancelled and no page turn
        // happens.
        if (cursor.cursorLine == null || cursor.cursorNextLine == null || cursor.cursorNextLineMm == null) {
            removePreviewLine()
        } else {
            if (processPreviewLine(
                    cursor.cursorLine,
                    cursor.cursorNextLine, cursor.cursorNextLineMm,
                    scoreHeight - cursorProp.cursorTraceMarginTop - cursorProp.cursorTraceMarginBottom
                )
            ) {
                scrollAnim?.cancel()
                scrollAnim = null
                return
            } else {
                cursorLineChanged = cursorLine != cursor.cursorLine
                cursorLine = cursor.cursorLine
            }
        }
        // calcTurnOnePage returns null or a pair of target Y and speed; nothing moves when the
        // target already equals curY.
        val t = score!!.calcTurnOnePage(
            cursor,
            curY,
            verScrollView.scrollY,
            contentView.height,
            scoreHeight,
            cursorProp,
            cursorLineChanged
        )
        if (t != null && t.first.toInt() != curY) {
            val newCurY = t.first.toInt()
            if (t.second != MusScore.TurnPageSpeed.Immediate) {
                // An animation that is still heading to an older target is cancelled, so the new
                // one starts from the current scrollY.
                if (scrollAnim != null && curY != newCurY) {
                    Logger.get().i(
                        "xmlscore",
                        "scrollView.scrollTo change curY=$curY newCurY=$newCurY scrollY=${scrollView.scrollY}"
                    )
                    scrollAnim?.cancel()
                    scrollAnim = null
                }
                curY = newCurY
                if (scrollAnim == null) {
                    val a = ObjectAnimator.ofInt(verScrollView, "scrollY", verScrollView.scrollY, newCurY)
                    a.interpolator = LinearInterpolator()
                    scrollAnim = a
                    // Default mode uses 4000 ms for Slow and 800 ms otherwise; other modes scale
                    // the duration inversely with the distance, e.g. 300 px gives 900000 / 300 =
                    // 3000 ms when wider than tall, or about 2333 ms otherwise, so longer jumps
                    // move faster.
                    val duration = if (onePageScrollMode == IScoreView.OnePageScrollMode.Default) {
                        if (t.second == MusScore.TurnPageSpeed.Slow)
                            4000L
                        else
                            800L
                    } else
                        if (verScrollView.scrollY == newCurY)
                            100L
                        else
                            if (w > scoreHeight)
                                900000 / abs(verScrollView.scrollY - newCurY).toLong()
                            else
                                700000 / abs(verScrollView.scrollY - newCurY).toLong()
                    a.duration = duration
                    a.addListener(object : AnimatorListenerAdapter() {
                        // When the animation ends, curY is set to the actual scrollY and
                        // scrollAnim is cleared, so the next turnPage may start a new one.
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            Logger.get().i(
                                "xmlscore",
                                "scrollView.scrollTo finished at curY=$curY newCurY=$newCurY scrollY=${scrollView.scrollY}"
                            )
                            // 再次矫正
                            curY = verScrollView.scrollY
                            scrollAnim = null
                        }
                    })
                    a.start()
                }
            } else {
                // Immediate speed jumps straight to the target with no animation.
                curY = newCurY
                scrollView.scrollTo(curX, curY)
            }
        }
    }
}

/**
 * Follows the one-line target with a long-running animation that speeds up or slows down to track
 * curTarX rather than restarting for each cursor step. Targets farther than 500 px away, or a jump
 * back to 0, cancel the animation and scroll at once.
 */
private fun AndroidScoreView.turnPageOneLine(x: Int) {
    if (x > 0)
        curTarX = x
    else
        curTarX = 0
    val stepx = x - horScrollView.scrollX
    if (stepx <= 500 && stepx >= -500 && (x != 0 || horScrollView.scrollX == 0)) {
        if (x != 0 && onelineScrollAnim == null) {
            val w = contentView.width
            // If the view is already scrolled past the content width, it jumps to the end and no
            // animation starts.
            if (horScrollView.scrollX > w) {
                onelineScrollAnim = null
                scrollView.scrollTo(w, 0)
                return
            }
            // 260 pixels per second
            val duration = (w - horScrollView.scrollX) * 1000L / 260L
            val a = ValueAnimator.ofInt(horScrollView.scrollX, w)
            a.addUpdateListener { valueAnimator: ValueAnimator ->
                val value = valueAnimator.animatedValue as Int
                horScrollView.scrollTo(value, 0)
            }
            a.duration = duration
            a.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
                    onelineScrollAnim = null
                }
            })
            var prevT = 0F
            var curT = 0F
            // 倍动
            a.interpolator = TimeInterpolator { t ->
                val dt = t - prevT
                curT += dt
                if (horScrollView.scrollX + scoreWidth > contentView.width || horScrollView.scrollX > curTarX + 400) {
                    post {
                        onelineScrollAnim?.cancel()
                        onelineScrollAnim = null
                    }
                }
                prevT = t
                if (onelineScrollAnim != null && dt < 0.3) {
                    if (curTarX > horScrollView.scrollX + 2 || curTarX < horScrollView.scrollX - 2)
                        curT += dt * (curTarX - horScrollView.scrollX) / 30
                }

                curT
            }
            a.start()
            onelineScrollAnim = a
        }
    } else {
        onelineScrollAnim?.cancel()
        onelineScrollAnim = null
        _scrollView.scrollTo(x, 0)
    }
}

/**
 * Steps toward curTarX without an animator: it jumps when the target is more than 500 px away or
 * is a return to 0, and otherwise moves 7 px plus 7 * stepx / 30, e.g. stepx 60 advances by 21 px.
 */
private fun AndroidScoreView.turnPageOneLine1(x: Int) {
    if (x > 0)
        curTarX = x
    else
        curTarX = 0
    val stepx = curTarX - horScrollView.scrollX
    if (stepx > 500 || stepx < -500 || x == 0 && horScrollView.scrollX != 0) {
        horScrollView.scrollTo(x, 0)
    } else {
        if (horScrollView.scrollX > contentView.width) {
            onelineScrollAnim = null
            scrollView.scrollTo(contentView.width, 0)
            return
        }
        var sx = horScrollView.scrollX + 7.0
        if (stepx > 2 || stepx < -2)
            sx += 7 * stepx / 30.0
        horScrollView.scrollTo(sx.toInt(), 0)
    }
}
