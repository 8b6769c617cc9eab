/*
 * Hosts a rendered score inside a FrameLayout. Two full-size scrollers sit in it, and the vertical
 * one holds contentView with the page views, the free-drawing overlay and the cursor. Touches on
 * the scrollers go through onTouch. It turns them into drawing strokes, pinch zoom, placing and
 * dragging the loop A/B points, score-button taps, or cursor moves, and reports each result
 * through the IScoreViewStateCallback. Redraws take two paths: a full rebuild through
 * safeReloadAll, or invalidating only dirty line views through reloadPageLines. Both share the
 * reloading guard and, while stopRefresh is set, only record pending work in needReloadAll or
 * needReloadPages. Most other members hand straight to the ScoreViewBase defaults, and the touch
 * handling only exists after setScoreViewCallback has been given a non-null callback.
 */
package com.galnero.xmlscore.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ScrollView

import app.logging.Logger

import com.galnero.xmlscore.ScoreDrawingView
import com.galnero.xmlscore.midi.MusMidiData
import com.galnero.xmlscore.model.MusScoreData
import com.galnero.xmlscore.music.MusScore
import com.galnero.xmlscore.music.ScoreSettings
import com.galnero.xmlscore.music.getHead
import com.galnero.xmlscore.music.setNoteStyle
import com.galnero.xmlscore.music.showHarmony

import java.io.FileOutputStream

import kotlin.math.PI

@SuppressLint("ClickableViewAccessibility")
class AndroidScoreView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), ScoreViewBase {

  /**
   * Vertical scroller that holds contentView. On each scroll change it passes its own
   * scrollX/scrollY to every page view. The lambda reads pageViews when it runs, not when it is
   * installed, so it can refer to a property declared further down.
   */
  val verScrollView = ScrollView(context, attrs, defStyleAttr).apply {
    layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    viewTreeObserver.addOnScrollChangedListener {
      for (pageView in pageViews) {
        pageView.onScroll(scrollX, scrollY)
      }
    }
  }

  /**
   * Horizontal scroller with its scroll bar hidden. Each scroll change first updates the current
   * clef for the new x offset and then forwards the offsets to every page view.
   */
  val horScrollView = HorizontalScrollView(context, attrs, defStyleAttr).apply {
    layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    isHorizontalScrollBarEnabled = false
    viewTreeObserver.addOnScrollChangedListener {
      updateCurClef(scrollX)
      pageViews.forEach {
        it.onScroll(scrollX, scrollY)
      }
    }
  }

  /**
   * Holds the page views and the drawing overlay; while drawing, its animationMatrix carries the
   * pinch-zoom transform.
   */
  override val contentView: FrameLayout =
    FrameLayout(context, attrs, descendantFocusability)

  /**
   * Backing scroller used by scrollTo; it starts as the vertical scroller.
   */
  var _scrollView: FrameLayout = verScrollView
  val scrollView: FrameLayout
    get() = _scrollView

  override val cursorView: AndroidCursorView = AndroidCursorView(context, attrs)
  override var cursorProp = IScoreView.CursorProp()
  private var freeDrawingView: ScoreDrawingView? = null
  /**
   * Scale and translation read back from the pinch matrix when a drawing-mode pinch ends. onTouch
   * undoes them to get content coordinates: with scale 2, transX 100, scrollX 0 and event.x 300, x
   * = (300 - 100) / 2 = 100.
   */
  private var freeDrawingScale = 1f
  private var freeDrawingTransX = 0f
  private var freeDrawingTransY = 0f
  /**
   * True from the second finger going down until ACTION_UP; while set, moves are treated as pinch
   * zoom rather than strokes or loop drags.
   */
  private var isChangeZoom = false
  private var scoreViewCallback: IScoreView.IScoreViewStateCallback? = null
  override var score: MusScore? = null
  /**
   * Returned from onTouch when nothing handled the event. True consumes the event, so the scroller
   * itself does not scroll.
   */
  private var userScrollDisabled = false

  /**
   * 是否停止刷新
   */
  override var stopRefresh = false

  /**
   * Set instead of redrawing while stopRefresh is true, so the skipped full reload or line reload
   * can be run later.
   */
  override var needReloadAll = false
  override var needReloadPages = false

  /**
   * Re-entry guard shared by safeReloadAll and reloadPageLines. While a full reload is pending,
   * line reloads are dropped as well.
   */
  private var reloading = false
  internal var curX = 0
  internal var curY = 0
  internal var scoreWidth = 0
  internal var scoreHeight = 0
  override var cursorPp = 0
  var padLeft = 0
  var padTop = 0
  private var padRight = 0
  private var padBottom = 0
  /**
   * savedMatrix is a snapshot taken at pinch start. Each move rebuilds curMatrix from it, so scale
   * factors do not pile up across move events.
   */
  private var curMatrix = Matrix()
  private var savedMatrix = Matrix()
  private var zoomStartDistance = 0.0
  private var zoomStartCenterX = 0f
  private var zoomStartCenterY = 0f
  private var zoomEndDistance = 0.0
  /**
   * Screen position of the last ACTION_DOWN, without scroll offset. ACTION_UP compares against it
   * to tell a tap from a drag.
   */
  private var touchStartX = -1f
  private var touchStartY = -1f
  /**
   * startLoop turns on loop A/B editing by touch. moveLoopA/moveLoopB record which loop marker the
   * current gesture grabbed.
   */
  private var startLoop = false
  private var moveLoopA = false
  private var moveLoopB = false
  var scoreDisplayMode = IScoreView.DisplayMode.None

  override var displayMode: IScoreView.DisplayMode
    get() = scoreDisplayMode
    set(value) {
      // Setting the current mode again does nothing. Switching to None empties contentView and
      // pageViews before the reload, and safeReloadAll then returns early because the mode is
      // None.
      if (scoreDisplayMode == value) return
      if (value == IScoreView.DisplayMode.None) {
        contentView.removeAllViews()
        pageViews.clear()
      }
      scoreDisplayMode = value
      // One-line paging mode lets the score pick the notes to animate before the reload;
      // animateOnelineNotes then plays them once the reload is done.
      if (value == IScoreView.DisplayMode.OneLine && onelineScrollMode == IScoreView.OnelineScrollMode.Page) {
        score?.checkOnelineAnimateNotes()
      }
      safeReloadAll("displayMode=$value")
      animateOnelineNotes()
    }

  /**
   * Decides whether a touch at content point (x, y) grabs loop marker A or B. getNotePos returns
   * (x, top, bottom), and a null result leaves (0, 0, 0), so only y = 0 can match. Marker A's zone
   * runs from 300 left to 100 right of it, so A at x=500 covers 200..600; B's zone runs from 50
   * left to 300 right, so B at 800 covers 750..1100. A is checked first and wins where the zones
   * overlap.
   */
  private fun checkMoveLoopAB(x: Float, y: Float, score: MusScore) {
    moveLoopA = false
    moveLoopB = false
    // 判断点击是否需要移动段落AB点
    var posA = Triple(.0, .0, .0)
    var posB = Triple(.0, .0, .0)
    if (score.loopMeasureIdxA != null) {
      posA = score.getNotePos(score.loopMeasureIdxA!!, score.loopNnA!!, true) ?: posA
    }
    if (score.loopMeasureIdxB != null) {
      posB = score.getNotePos(score.loopMeasureIdxB!!, score.loopNnB!!, false) ?: posB
    }
    Logger.getInstance().i("xmlscore", "loopA $posA loopB $posB xy $x $y")
    if (score.loopMeasureIdxA != null && posA.first - 300 <= x && x <= posA.first + 100
      && posA.second <= y && y <= posA.third
    ) {
      moveLoopA = true
      return
    }

    if (score.loopMeasureIdxB != null && posB.first - 50 <= x && x <= posB.first + 300
      && posB.second <= y && y <= posB.third
    ) {
      moveLoopB = true
      return
    }
  }

  /**
   * Creates the overlay only once, but rebinds the state callback, the drawing data and the zoom
   * on every call, so a newly loaded score's drawingData replaces the previous one.
   */
  private fun createDrawingView() {
    val score = this.score ?: return
    if (freeDrawingView == null) {
      freeDrawingView = ScoreDrawingView(context, score.drawingData)
      contentView.addView(freeDrawingView)
    }
    score.drawingData.onChangeState = {
      scoreViewCallback?.didChangeDrawingState(
        score.drawingData.canUndo,
        score.drawingData.canRedo,
        score.drawingData.canClear
      )
    }
    freeDrawingView?.drawingData = score.drawingData
    freeDrawingView?.setZoom(score.prop.zoom)
  }

  /**
   * Shared handler for both scrollers. x/y are content coordinates: scroll offset added, then the
   * drawing pinch transform removed. With no score the event is left to the scroller unless user
   * scrolling is disabled.
   */
  private fun onTouch(view: View, event: MotionEvent): Boolean {
    val score = score ?: return userScrollDisabled
    val x = (event.x + view.scrollX - freeDrawingTransX) / freeDrawingScale
    val y = (event.y + view.scrollY - freeDrawingTransY) / freeDrawingScale

    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // Any running scroll animation stops as soon as a finger lands, so it does not fight the
        // user's drag.
        scrollAnim?.cancel()
        scrollAnim = null
        touchStartX = event.x
        touchStartY = event.y
        if (score.isDrawing) {
          // The overlay exists here because startDrawing(true) calls createDrawingView.
          freeDrawingView!!.touchDown(x, y)
          return true
        } else if (startLoop) {
          checkMoveLoopAB(x, y, score)
        }
      }

      MotionEvent.ACTION_MOVE -> {
        if (score.isDrawing) {
          if (isChangeZoom) {
            if (event.pointerCount >= 2) {
              // 计算距离和中心点
              val x1 = event.getX(0)
              val y1 = event.getY(0)
              val x2 = event.getX(1)
              val y2 = event.getY(1)
              zoomEndDistance = distance(x1, y1, x2, y2)

              // 绘制图像
              val scale = (zoomEndDistance / zoomStartDistance).toFloat()
              curMatrix.set(savedMatrix)
              curMatrix.postScale(
                scale, scale, zoomStartCenterX + view.scrollX,
                zoomStartCenterY + view.scrollY
              )
              curMatrix.postTranslate(
                (x1 + x2) / 2 - zoomStartCenterX,
                (y1 + y2) / 2 - zoomStartCenterY
              )
              contentView.animationMatrix = curMatrix
            }
          } else {
            freeDrawingView!!.touchMove(x, y)
          }
          return true
        } else if (isChangeZoom) {
          if (event.pointerCount >= 2) {
            // Outside drawing, a pinch only tracks the finger spread. The zoom is applied once, on
            // release, as a single step.
            zoomEndDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1))
          }
        } else if (moveLoopA || moveLoopB) {
          // Loop dragging uses the raw event position plus scroll, not the drawing-adjusted x/y.
          val measureIdx = getMeasureIdx(event.x + view.scrollX, event.y + view.scrollY)
          if (measureIdx != null) {
            if (moveLoopA) {
              showLoopA(measureIdx.first, measureIdx.second, null)
            } else {
              showLoopB(measureIdx.first, measureIdx.second, null)
            }
          }
          return true
        }
      }

      MotionEvent.ACTION_UP -> {
        if (score.isDrawing) {
          if (isChangeZoom) {
            isChangeZoom = false
            // Reads the final pinch matrix back into the stored scale and offsets. MSCALE_X stands
            // for both axes because postScale always uses the same factor for x and y.
            val values = FloatArray(9)
            contentView.animationMatrix?.getValues(values)
            freeDrawingScale = values[Matrix.MSCALE_X]
            freeDrawingTransX = values[Matrix.MTRANS_X]
            freeDrawingTransY = values[Matrix.MTRANS_Y]
          } else {
            freeDrawingView!!.touchUp(x, y)
          }
          return true
        } else if (isChangeZoom) {
          if (zoomStartDistance > 0) {
            // One step of 0.1 per pinch. For example, going from 200 px to 150 px lowers
            // scoreScale by 0.1. An unchanged spread counts as zoom in, because the test is a
            // strict greater-than.
            scoreScale = if (zoomStartDistance > zoomEndDistance) {
              scoreScale - 0.1
            } else {
              scoreScale + 0.1
            }
            Logger.getInstance().i("xmlscore", "zoom stop scoreScale: $scoreScale")
            scoreViewCallback?.didChangeZoom(scoreScale)
          }
          isChangeZoom = false
        } else {
          // In loop mode, a release over a measure either drops the grabbed marker there, or, for
          // a tap, sets the missing marker or moves the cursor. A tap means the finger ended
          // within 20 px of where it went down on both axes, so a press at (100,100) released at
          // (115,95) counts.
          val measureIdx = getMeasureIdx(x, y)
          if (startLoop && measureIdx != null) {
            Logger.getInstance().i(
              "xmlscore",
              "touch up measure $measureIdx, score.loopMeasureIdxA=${score.loopMeasureIdxA}" +
                " score.loopMeasureIdxB=${score.loopMeasureIdxB}" +
                " moveLoopA=$moveLoopA moveLoopB=$moveLoopB"
            )
            if (moveLoopA || moveLoopB) {
              setLoopAB(measureIdx.first, measureIdx.second, moveLoopA)
              moveLoopA = false
              moveLoopB = false
            } else if (touchStartX - 20 <= event.x && event.x <= touchStartX + 20
              && touchStartY - 20 <= event.y && event.y <= touchStartY + 20
            ) {
              // The first tap sets A, the second sets B. Once both exist, taps move the cursor
              // instead.
              if (score.loopMeasureIdxA == null) {
                setLoopAB(measureIdx.first, measureIdx.second, true)
              } else if (score.loopMeasureIdxB == null) {
                setLoopAB(measureIdx.first, measureIdx.second, false)
              } else {
                Logger.getInstance().i(
                  "xmlscore",
                  "touch up move cursor cursorMeasureIdx = $cursorMeasureIdx"
                )
                // Measures strictly between A and B always accept the cursor. In A's own measure
                // only notes at or after loopNnA count, and in B's only notes at or before
                // loopNnB. Any other tap sends didChangeCursor(null, null). cursorFromMm is moved
                // to A only if it was already set.
                if (score.loopMeasureIdxA!! + 1 <= measureIdx.first
                  && measureIdx.first < score.loopMeasureIdxB!!
                ) {
                  cursorFromMm?.let {
                    cursorFromMm = score.loopMeasureIdxA
                    cursorFromNn = score.loopNnA
                  }
                  scoreViewCallback?.didChangeCursor(measureIdx.first, measureIdx.second)
                } else {
                  if (measureIdx.first == score.loopMeasureIdxA!! && measureIdx.second >= score.loopNnA!!) {
                    cursorFromMm?.let {
                      cursorFromMm = score.loopMeasureIdxA
                      cursorFromNn = score.loopNnA
                    }
                    scoreViewCallback?.didChangeCursor(measureIdx.first, measureIdx.second)
                  } else if (measureIdx.first == score.loopMeasureIdxB!! && measureIdx.second <= score.loopNnB!!) {
                    cursorFromMm?.let {
                      cursorFromMm = score.loopMeasureIdxA
                      cursorFromNn = score.loopNnA
                    }
                    scoreViewCallback?.didChangeCursor(measureIdx.first, measureIdx.second)
                  } else {
                    scoreViewCallback?.didChangeCursor(null, null)
                  }
                }
              }
            }
          } else if (touchStartX - 20 <= event.x && event.x <= touchStartX + 20
            && touchStartY - 20 <= event.y && event.y <= touchStartY + 20
          ) {
            // Outside loop mode, a tap goes to a score button if one is under it, otherwise to a
            // cursor move. A tap that is not over a measure reports (null, null).
            val buttonInfo = score.getTouchedButton(x, y)
            if (buttonInfo != null) {
              scoreViewCallback?.didTouchButton(buttonInfo.name, buttonInfo.value)
            } else {
              scoreViewCallback?.didChangeCursor(measureIdx?.first, measureIdx?.second)
            }
          }
        }
      }

      // The second finger starts a pinch. The midpoint and spread are stored as the baseline that
      // later moves and the release compare against.
      MotionEvent.ACTION_POINTER_DOWN -> if (event.pointerCount >= 2) {
        val x1 = event.getX(0)
        val y1 = event.getY(0)
        val x2 = event.getX(1)
        val y2 = event.getY(1)
        isChangeZoom = true
        // 中点
        zoomStartCenterX = (x1 + x2) / 2
        zoomStartCenterY = (y1 + y2) / 2
        // 记录双指按下距离
        zoomStartDistance = distance(x1, y1, x2, y2)
        savedMatrix.set(curMatrix)
        Logger.getInstance().i("xmlscore", "zoom start zoomStartDistance=$zoomStartDistance")
      }
    }
    // Zoom, taps and the events not handled above end here, so they reach the scroller unless user
    // scrolling is disabled.
    return userScrollDisabled
  }

  /**
   * Places one marker, then re-anchors an existing cursor range start to A, so the cursor range
   * follows the loop. Last, it reports all four loop values, including any that are still null.
   */
  private fun setLoopAB(measureIdx: Int, nn: Int, setA: Boolean) {
    val score = this.score ?: return
    if (setA) {
      showLoopA(measureIdx, nn, null)
    } else {
      showLoopB(measureIdx, nn, null)
    }
    if (score.loopMeasureIdxA != null && cursorFromMm != null) {
      cursorFromMm = score.loopMeasureIdxA
      cursorFromNn = score.loopNnA
    }
    scoreViewCallback?.didChangeLoopAB(
      score.loopMeasureIdxA, score.loopNnA,
      score.loopMeasureIdxB, score.loopNnB,
    )
  }

  override fun setScrollEnabled(enable: Boolean) {
    userScrollDisabled = !enable
    Logger.getInstance().i("xmlscore", "setScrollEnabled userScrollDisabled=$userScrollDisabled")
  }

  /**
   * Clips the view to a rounded rectangle of its current size. The outline is computed at draw
   * time, so later size changes keep the rounding.
   */
  private fun setRoundRadius(view: View, radius: Float) {
    view.outlineProvider = object : ViewOutlineProvider() {
      override fun getOutline(v: View, outline: Outline) {
        // 相对与 view 的位置和尺寸，如果跟宽高一致，就是整个 View 的轮廓
        outline.setRoundRect(0, 0, v.width, v.height, radius)
      }
    }
    view.clipToOutline = true
  }

  /**
   * The horizontal scroller is added first, so the vertical scroller, which holds contentView,
   * lies above it. The cursor starts hidden and gets 10 px rounded corners.
   */
  init {
    contentView.layoutParams =
      LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

    addView(horScrollView)
    addView(verScrollView)
    verScrollView.addView(contentView)

    cursorView.visibility = View.INVISIBLE
    setRoundRadius(cursorView, 10f)
  }

  // 一行翻页模式下的音符跳动动画
  private fun animateOnelineNotes() {
    // Runs only in one-line paging mode, and only when the score has notes queued for animation.
    if (
      scoreDisplayMode != IScoreView.DisplayMode.OneLine ||
      onelineScrollMode != IScoreView.OnelineScrollMode.Page
    ) return

    val score = score ?: return
    val forwardNotes = score.prop.animatedNotes ?: return

    // With 5 queued notes, the run takes 1000*(4*0.05+1) = 1200 ms and animates 0..120. That is
    // scaled to 0..1.5. Note i is delayed by i*0.0625 and clamped to [0, 1.25], so note 4 reaches
    // 1.25 exactly as the animation ends.
    val delay = 1000 * ((forwardNotes.size - 1) * 0.05 + 1)
    val anim = ValueAnimator.ofFloat(0f, (100.0 + 0.05 * 100 * (forwardNotes.size - 1)).toFloat())

    anim.addUpdateListener { animation ->
      val value = (animation.animatedValue as Float).toDouble() * 1.25 / 100.0

      forwardNotes.forEachIndexed { i: Int, id: String ->
        var timeF = value - i * 1.25 * 0.05
        if (timeF < 0.0) {
          timeF = 0.0
        } else if (timeF > 1.25) {
          timeF = 1.25
        }
        score.prop.setItemPos(id, .0, calue(200.0, 2 * PI, PI / 2, timeF))
      }
      // Each frame only moves items, so invalidating the dirty lines is enough and no full reload
      // is needed.
      reloadPageLines("animation")
    }
    anim.setDuration(delay.toLong()).addListener(object : AnimatorListenerAdapter() {
      override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
        // Puts every note back at offset 0 and clears the queue, so the same notes do not bounce
        // again on the next mode change.
        forwardNotes.forEach { score.prop.setItemPos(it, .0, .0) }
        reloadPageLines("animation")
        score.prop.animatedNotes = null
      }
    })
    anim.start()
  }

  /**
   * When a score is loaded and the cursor is visible, the cursor is placed again and any scroll
   * animation stops. A size change triggers a full reload, posted so it runs after this layout
   * pass instead of inside it.
   */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    println("xmlScore: layout scoreView: $width $height, displayMode: $scoreDisplayMode, scoreMode: $scoreMode")
    if (score != null && cursorView.visibility == View.VISIBLE) {
      showCursor()
      scrollAnim?.cancel()
    }
    if (scoreWidth != width || scoreHeight != height) {
      scoreWidth = width
      scoreHeight = height
      if (scoreDisplayMode != IScoreView.DisplayMode.None) {
        post {
          reloadAll("onLayout")
          freeDrawingView?.setZoom(score?.prop?.zoom ?: 1.0)
        }
      }
    }
  }

  /**
   * Does not call super, so this FrameLayout's own padding stays unchanged. Instead, both
   * scrollers are shifted by left/top and padded on the right/bottom by the totals. With left 20
   * and right 30, each scroller moves 20 px right and gets 50 px of right padding.
   */
  override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
    Logger.getInstance().i("xmlscore", "setPadding $left $top $right $bottom")
    padLeft = left
    padRight = right
    padTop = top
    padBottom = bottom
    verScrollView.setPadding(0, 0, padLeft + padRight, padTop + padBottom)
    verScrollView.x = padLeft.toFloat()
    verScrollView.y = padTop.toFloat()

    horScrollView.setPadding(0, 0, padLeft + padRight, padTop + padBottom)
    horScrollView.x = padLeft.toFloat()
    horScrollView.y = padTop.toFloat()

    // Before a score is loaded, padding is only recorded.
    if (score != null) safeReloadAll("setPadding")
  }

  /**
   * Kept both as the concrete ScoreHeadView, for internal color updates, and as the
   * OnelineHeadView the interface exposes.
   */
  internal val _onelineHeadView = ScoreHeadView(context, attrs, descendantFocusability)
  override val onelineHeadView: OnelineHeadView = _onelineHeadView
  override var onelineLeftMargin: Int? = null

  override var onelineCursorPos: Int?
    get() = cursorProp.onelineCursorPos
    set(value) {
      cursorProp.onelineCursorPos = value
    }

  override var showWholeLineCursor: Boolean
    get() = cursorProp.showWholeLineCursor
    set(value) {
      cursorProp.showWholeLineCursor = value
      post { showCursor() }
    }

  internal var previewLine = 0

  override val scoreData: MusScoreData?
    get() = super.scoreData

  override fun transposeKey(key: Int?, target: Int?): Int {
    return super.transposeKey(key, target)
  }

  override val tracks: List<IScoreView.TrackInfo>?
    get() = super.tracks

  override val allKeys: List<IScoreView.KeyInfo>
    get() = super.allKeys

  override val measureCount: Int
    get() = super.measureCount

  override val scoreTitle: String?
    get() = super.scoreTitle

  override val origFifths: Int
    get() = super.origFifths

  override val version: String
    get() = super.version

  override val build: Int
    get() = super.build

  override var scoreScale: Double
    get() = super.scoreScale
    set(value) {
      super.scoreScale = value
    }

  override var fgColor: Int
    get() = super.fgColor
    set(value) {
      super.fgColor = value
    }

  /**
   * A repeated value skips the view updates. The one-line head keeps the preview-repeat color when
   * one is set.
   */
  override var bgColor: Int = 0xFFFFFFFF.toInt()
    set(value) {
      if (field != value) {
        setBackgroundColor(value)
        contentView.setBackgroundColor(value)
        _onelineHeadView.headBgColor = previewRepeatColor ?: value
      }
      field = value
    }

  /**
   * Stored on the score's properties, so without a score the set is dropped and reading returns
   * null. The head recolors only for one-line stave scores; jianpu is skipped.
   */
  override var previewRepeatColor: Int?
    get() = score?.prop?.previewRepeatColor
    set(value) {
      score?.prop?.previewRepeatColor = value
      _onelineHeadView.headBgColor = previewRepeatColor ?: bgColor
      if (score?.prop?.jianpu != true && score?.prop?.oneLine == true) {
        _onelineHeadView.updateColor()
      }
    }

  override var isShowAutoFinger: Boolean
    get() = super.isShowAutoFinger
    set(value) {
      super.isShowAutoFinger = value
    }

  override var enablePreviewRepeat: Boolean = true

  override val lineH: Double
    get() = super.lineH

  override var onePageScrollMode: IScoreView.OnePageScrollMode
    get() = super.onePageScrollMode
    set(value) {
      super.onePageScrollMode = value
    }

  override var onelineScrollMode: IScoreView.OnelineScrollMode
    get() = super.onelineScrollMode
    set(value) {
      super.onelineScrollMode = value
    }

  override var jianpuSingMode: IScoreView.JianpuSingMode
    get() = super.jianpuSingMode
    set(value) {
      super.jianpuSingMode = value
    }

  override var cursorTraceMode: IScoreView.CursorTraceMode
    get() = super.cursorTraceMode
    set(value) {
      super.cursorTraceMode = value
    }

  override var isCursorTraceSuitable: Boolean
    get() = super.isCursorTraceSuitable
    set(value) {
      super.isCursorTraceSuitable = value
    }

  /**
   * Ignored when no score is loaded or while drawing; in those cases even the field keeps its old
   * value.
   */
  override var scoreMode: IScoreView.ScoreMode = IScoreView.ScoreMode.Stave
    set(value) {
      val score = score
      if (score != null && !score.isDrawing) {
        field = value
        score.showJianpu(value)
        safeReloadAll("set scoreMode=$value")
      }
    }

  override var cursorWidth: Double
    get() = super.cursorWidth
    set(value) {
      super.cursorWidth = value
    }

  override var cursorMargin: Double
    get() = super.cursorMargin
    set(value) {
      super.cursorMargin = value
    }

  override var isShowMeasureNum: Boolean
    get() = super.isShowMeasureNum
    set(value) {
      super.isShowMeasureNum = value
    }

  override var isShowTitle: Boolean
    get() = super.isShowTitle
    set(value) {
      super.isShowTitle = value
    }

  override var isShowVersion: Boolean
    get() = super.isShowVersion
    set(value) {
      super.isShowVersion = value
    }

  override var isShowComposer: Boolean
    get() = super.isShowComposer
    set(value) {
      super.isShowComposer = value
    }

  /**
   * The field is always stored, but the harmony switch and redraw need a loaded score.
   */
  override var isShowHarmony: Boolean = true
    set(value) {
      field = value
      score?.let {
        it.showHarmony(value)
        reloadPageLines("isShowHarmony = $isShowHarmony")
      }
    }

  override var isShowSingRhythm: Boolean
    get() = super.isShowSingRhythm
    set(value) {
      super.isShowSingRhythm = value
    }

  override var isShowMetronome: Boolean
    get() = super.isShowMetronome
    set(value) {
      super.isShowMetronome = value
    }

  override var isCursorAnimated: Boolean
    get() = super.isCursorAnimated
    set(value) {
      super.isCursorAnimated = value
    }

  override val scoreSettings: ScoreSettings = ScoreSettings()

  override var blackKeyColor: Int?
    get() = super.blackKeyColor
    set(value) {
      super.blackKeyColor = value
    }

  override var staffBgColor: Int?
    get() = super.staffBgColor
    set(value) {
      super.staffBgColor = value
    }

  /**
   * Backed directly by the cursor view's visibility. Showing the cursor repositions it right away.
   */
  override var isCursorHide: Boolean
    get() = cursorView.visibility == View.INVISIBLE
    set(value) {
      cursorView.visibility = if (value) View.INVISIBLE else View.VISIBLE
      if (!value) showCursor()
    }

  override var cursorColor: Int
    get() = super.cursorColor
    set(value) {
      super.cursorColor = value
    }

  override var drawingTool: IScoreView.DrawingTool
    get() = super.drawingTool
    set(value) {
      super.drawingTool = value
    }

  override var drawingColor: Int
    get() = super.drawingColor
    set(value) {
      super.drawingColor = value
    }

  override var drawingLineW: Double
    get() = super.drawingLineW
    set(value) {
      super.drawingLineW = value
    }

  override var drawingData: String
    get() = super.drawingData
    set(value) {
      super.drawingData = value
    }

  override var uniformOneLine: Boolean
    get() = super.uniformOneLine
    set(value) {
      super.uniformOneLine = value
    }

  override fun updateDrawingView() {
    freeDrawingView?.postInvalidate()
  }

  /**
   * Works only in one-page mode and exports the first page view as A4-proportioned PDF pages. With
   * width 1050, pages are 1485 high with a 49 px margin. The cursor is hidden for the capture and
   * restored in finally. Any exception, for example an empty pageViews, returns false.
   */
  override fun exportPdf(path: String): Boolean {
    if (scoreDisplayMode != IScoreView.DisplayMode.OnePage) return false
    val preV = cursorView.visibility
    cursorView.visibility = View.INVISIBLE
    return try {
      val pdfDocument = PdfDocument()
      val pageView = pageViews.first()
      val pageHeight = contentView.width * 297 / 210
      val margin = pageHeight / 30
      var endPage = false
      var startLine = 0
      while (!endPage) {
        val pageInfo = PdfDocument.PageInfo.Builder(contentView.width, pageHeight, 1)
          .setContentRect(Rect(0, margin, contentView.width, pageHeight))
          .create()
        val page = pdfDocument.startPage(pageInfo)
        val canvas = page.canvas
        var allContent = 0
        // Lines are stacked from startLine. endPage does not stop this loop; it only ends the
        // outer loop after this page. With isShowVersion, the page is marked final once the
        // second-to-last line is drawn, so the last line appears only if it still fits on that
        // page.
        for (idx in startLine until pageView.lineViews.size) {
          val lineView = pageView.lineViews[idx] as ScoreLineView
          allContent += lineView.height
          // Lines are stacked until the running height reaches the page height minus the margin.
          // The line that overflows is not drawn and starts the next page, unless it is the
          // page's first line, which is drawn even when it is taller than the page.
          if (allContent >= pageHeight - margin && idx > startLine) {
            startLine = idx
            break
          }
          lineView.draw(canvas)
          canvas.translate(0f, lineView.height.toFloat())
          if ((idx == pageView.lineViews.size - 1 && !isShowVersion)
            || (idx == pageView.lineViews.size - 2 && isShowVersion)
          ) {
            endPage = true
          }
        }
        pdfDocument.finishPage(page)
      }
      FileOutputStream(path).use { fos ->
        pdfDocument.writeTo(fos)
      }
      pdfDocument.close()
      true
    } catch (e: Exception) {
      Logger.getInstance().e("xmlscore", "Error to export pdf $e")
      false
    } finally {
      cursorView.visibility = preV
    }
  }

  /**
   * Cursor inputs that showCursor hands to getCursorPos: the measure (cursorMeasureIdx), note,
   * percent, optional range start (cursorFromMm/cursorFromNn) and tick.
   */
  override var cursorPercent: Double= .0
  override var cursorFromMm: Int? = null
  override var cursorFromNn: Int? = null
  override var cursorTick: Int? = null
  override var cursorNn: Int? = 0

  override fun removeAllAdditionNotes() {
    super.removeAllAdditionNotes()
  }

  override fun removeAdditionNotes(pn: List<Int>) {
    super.removeAdditionNotes(pn)
  }

  override fun getAdditionNotes(elemId: String): Int {
    return super.getAdditionNotes(elemId)
  }

  override fun getElemColor(elemId: String): Int? {
    return super.getElemColor(elemId)
  }

  override fun setNoteStyle(elemId: String, color: Int?) {
    super.setNoteStyle(elemId, color)
  }

  /**
   * Runs on the main thread through safeAction. With animation, each value 1..2.4 over 400 ms maps
   * to a head scale. Up to 1.2 the value is used directly; after that, 1.4 - value/6. So 1.2 maps
   * to 1.2 and 2.4 maps to 1.0: a swell and a return. The end listener then forces 1.0.
   */
  override fun setNotesStyle(elemIds: List<String>, color: Int?, withAnimation: Boolean) {
    val score = score ?: return
    this.safeAction {
      elemIds.forEach { score.setNoteStyle(it, color) }
      if (withAnimation && color != null) {
        val scale = 1.2f
        val anim = ValueAnimator.ofFloat(1f, 2 * scale)
        anim.addUpdateListener { animation ->
          val value = (animation.animatedValue as Float).toDouble()
          elemIds.forEach {
            score.prop.setTextItemScale(
              getHead(it),
              if (value <= scale) value else 2 * scale - 1 + (1 - scale) * value / scale
            )
          }
          reloadPageLines("animation")
        }
        anim.setDuration(400).addListener(object : AnimatorListenerAdapter() {
          override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
            elemIds.forEach { score.prop.setTextItemScale(getHead(it), 1.0) }
            reloadPageLines("animation")
          }
        })
        anim.start()
      } else {
        reloadPageLines("setNoteStyle")
      }
    }
  }

  override fun setTrackStyle(trackIds: List<Int>, color: Int?) {
    super.setTrackStyle(trackIds, color)
  }

  override fun resetNotesStyle(elemIds: List<Int>) {
    super.resetNotesStyle(elemIds)
  }

  override fun resetAllNotesStyle() {
    super.resetAllNotesStyle()
  }

  override fun showTracks(trackIds: List<Int>) {
    super.showTracks(trackIds)
  }

  override fun showAllTracks() {
    super.showAllTracks()
  }

  override fun setPropParam() {
    super.setPropParam()
  }

  /**
   * Touch handling exists only while a callback is set. A null callback removes the listeners from
   * both scrollers.
   */
  override fun setScoreViewCallback(scoreViewCallback: IScoreView.IScoreViewStateCallback?) {
    this.scoreViewCallback = scoreViewCallback
    val touchListener = if (scoreViewCallback != null) {
      horScrollView.setOnTouchListener { view, event -> onTouch(view, event) }
      View.OnTouchListener { view, event -> onTouch(view, event) }
    } else {
      horScrollView.setOnTouchListener(null)
      null
    }
    verScrollView.setOnTouchListener(touchListener)
  }

  override fun removeAdditionNote(pn: Int) {
    super.removeAdditionNote(pn)
  }

  override fun addAdditionNote(
    elemId: String,
    measureIdx: Int,
    nn: Int,
    percent: Double
  ) {
    super.addAdditionNote(elemId, measureIdx, nn, percent)
  }


  internal var cursorFlashAnim: AlphaAnimation? = null
  /**
   * Fades the cursor from opaque to transparent and back, with no end, until stopFlashCursor
   * cancels it.
   */
  override fun flashCursor(duration: Long) {
    cursorFlashAnim = AlphaAnimation(1f, .0f)
    cursorFlashAnim!!.also { anim ->
      anim.duration = duration
      anim.repeatMode = Animation.REVERSE
      anim.repeatCount = Animation.INFINITE
    }
    cursorView.startAnimation(cursorFlashAnim)
  }

  override fun stopFlashCursor() {
    cursorFlashAnim?.run {
      cancel()
    }
    cursorFlashAnim = null
  }

  override fun showLoopA(measureIdx: Int, nn: Int, percent: Double?) {
    super.showLoopA(measureIdx, nn, percent)
  }

  override fun showLoopB(measureIdx: Int, nn: Int, percent: Double?) {
    super.showLoopB(measureIdx, nn, percent)
  }

  override fun cleanLoop() {
    super.cleanLoop()
  }

  override fun setLoopParam(
    style: IScoreView.LoopStyle,
    measureIdx: Int,
    nn: Int,
    percent: Double?
  ) {
    super.setLoopParam(style, measureIdx, nn, percent)
  }

  override fun showMessies(message: String) {
    super.showMessies(message)
  }

  /**
   * Showing creates the overlay when needed. Hiding before it was ever created does nothing.
   */
  override fun showDrawingData(show: Boolean) {
    if (show) createDrawingView()
    if (freeDrawingView == null) return
    freeDrawingView!!.visibility = if (show) View.VISIBLE else View.INVISIBLE
  }

  override fun setMidiData(data: MusMidiData) {
    super.setMidiData(data)
  }

  override fun setTransposingInstrumentFifths(fifths: Int): Int {
    return super.setTransposingInstrumentFifths(fifths)
  }

  override fun updateCurClef(sx: Int) {
    super.updateCurClef(sx)
  }

  override var cursorMeasureIdx = 0
  /**
   * Scroll and page-following state read and written by the cursor-tracing code. scrollAnim is
   * cancelled on touch down and on layout.
   */
  internal var cursorLine = -1
  internal var curTarX = 0
  internal var scrollAnim: ObjectAnimator? = null    // 用来滚动位置的动画
  internal var onelineScrollAnim: ValueAnimator? = null    // 用来滚动位置的动画
  internal var nextScorePageView: ScorePageView? = null

  /**
   * Sets cursorPp to the cursor's page and lets turnPage follow it when tracing is on. Only then
   * is the visible cursor placed. Smooth one-line mode uses the fixed one-line x, shifts y by
   * padTop and caps the width at 10 px. The non-animated mode lays it out at the exact position.
   * Animated mode lays it out again only when y or size changed, and otherwise just shifts x.
   */
  override fun showCursor() {
    val score = score ?: return
    val pos = score.getCursorPos(
      cursorMeasureIdx, cursorNn, cursorPercent, cursorFromMm,
      cursorFromNn, cursorTick,
      cursorProp
    ) ?: return

    cursorPp = pos.pageIdx
    if (cursorProp.cursorTraceMode != IScoreView.CursorTraceMode.none) {
      turnPage(pos)
    }
    if (cursorView.visibility == View.VISIBLE) {
      if (
        cursorProp.onelineScrollMode == IScoreView.OnelineScrollMode.Smooth
        && displayMode == IScoreView.DisplayMode.OneLine
      ) {
        cursorView.moveTo(
          cursorProp.curOnelineCursorPos,
          (pos.y - pos.hMore).toInt() + padTop,
          if (pos.w > 10) 10 else pos.w.toInt(),
          (pos.h + pos.hMore * 2).toInt()
        )

      } else if (!cursorProp.isCursorAnimated) {
        cursorView.layout(
          pos.x.toInt(),
          (pos.y - pos.hMore).toInt(),
          (pos.x + pos.w).toInt(),
          (pos.y + pos.h + pos.hMore).toInt()
        )

      } else {
        val x = pos.x.toInt()
        val y = (pos.y - pos.hMore).toInt()
        val w = pos.w.toInt()
        val h = (pos.h + 2 * pos.hMore).toInt()
        if (y != cursorView.y.toInt() || w != cursorView.width || h != cursorView.height)
          cursorView.layout(x, y, x + w, y + h)

        // 移动光标
        cursorView.x = x.toFloat()
      }
    }
  }

  override fun stopTurnPageAnimation() {}

  /**
   * Posted, so the animator is cancelled on the main thread whichever thread asks.
   */
  override fun stopMoveCursor() {
    post {
      onelineScrollAnim?.cancel()
      onelineScrollAnim = null
    }
  }

  /**
   * Indexed by page number; reloadPageLines addresses a line as (page index, line index) through
   * these views.
   */
  internal val pageViews = mutableListOf<ScorePageView>()

  override fun localMoveCursor(
    measureIdx: Int, nn: Int?, percent: Double,
    fromMm: Int?, fromNn: Int?,
    cursorTick: Int?
  ): Boolean {
    return super.localMoveCursor(measureIdx, nn, percent, fromMm, fromNn, cursorTick)
  }

  /**
   * Runs inline on the main thread, and otherwise posts to it, so the caller is not blocked.
   */
  override fun safeAction(action: () -> Unit) {
    if (Looper.getMainLooper() == Looper.myLooper()) {
      action.invoke()
    } else {
      post { action.invoke() }
    }
  }

  /**
   * Requests in None mode or before the view has a size are dropped completely. Requests made
   * while stopRefresh is set are only flagged. When called off the main thread, reloading stays
   * true until the posted reload runs, so further reloads in between are dropped.
   */
  override fun safeReloadAll(source: String) {
    if (reloading) return
    Logger.getInstance().i(
      "xmlscore",
      "safeReloadAll scoreDisplayMode=$scoreDisplayMode source:($source) " +
        "scoreWidth=$scoreWidth scoreHeight=$scoreHeight stopRefresh=$stopRefresh"
    )
    if (scoreDisplayMode == IScoreView.DisplayMode.None || scoreWidth <= 0 || scoreHeight <= 0) return
    if (stopRefresh) {
      needReloadAll = true
      return
    }
    curX = 0
    reloading = true
    safeAction {
      reloadAll(source)
      reloading = false
    }
  }

  /**
   * Asks the score for dirty (page, line) pairs and invalidates just those line views. Pairs
   * outside the current page or line lists are skipped. postInvalidate can be called from any
   * thread.
   */
  override fun reloadPageLines(source: String) {
    if (reloading) {
      return
    }
    if (stopRefresh) {
      needReloadPages = true
      return
    }
    reloading = true
    val score = score
    val dirtyLines = score?.getDirtyLines()?.toList()
    if (!dirtyLines.isNullOrEmpty()) {
      Logger.getInstance().i("xmlscore", "reloadPageLines ($source) dirtyLines=$dirtyLines")
      dirtyLines.forEach { dirty ->
        if (dirty.first < pageViews.size) {
          val pageView = pageViews[dirty.first]
          if (dirty.second < pageView.lineViews.size) {
            (pageView.lineViews[dirty.second] as ScoreLineView).postInvalidate()
          }
        }
      }
    }
    reloading = false
  }

  override fun dumpDrawGroups() {
    super.dumpDrawGroups()
  }

  override fun setNoteResults(results: String) {
    super.setNoteResults(results)
  }

  /**
   * Works only in horizontal paging mode, and an index outside the score's page list is ignored.
   */
  override fun turnToPage(index: Int) {
    if (scoreDisplayMode != IScoreView.DisplayMode.HPages) return
    val score = score ?: return
    val pages = score.drawPages ?: return
    if (index < 0 || index >= pages.size) return
    cursorPp = index
    // The scroller moves, as taps read its scrollX; it stops at the content's end.
    curX = pages[index].left()
    // The scroller moves only if it is not already at the page's left edge; curY keeps the
    // vertical offset.
    if (this.curX != horScrollView.scrollX) {
      horScrollView.scrollTo(curX, curY)
    }
  }


  override fun undoDrawing() {
    super.undoDrawing()
  }

  override fun redoDrawing() {
    super.redoDrawing()
  }

  override fun clearDrawingData() {
    super.clearDrawingData()
  }

  /**
   * Automatic preview of the next line turns off while loop editing is on, and any preview line
   * shown now is removed.
   */
  override fun startLoopMode(enable: Boolean) {
    startLoop = enable
    cursorProp.autoPreviewNextLine = !startLoop && enablePreviewRepeat
    removePreviewLine()
  }

  /**
   * Turning drawing off resets the stored transform and the content matrix to identity, so touch
   * mapping and display match again.
   */
  override fun startDrawing(enable: Boolean) {
    super.startDrawing(enable)
    if (enable) createDrawingView()
    else {
      freeDrawingTransX = 0f
      freeDrawingTransY = 0f
      freeDrawingScale = 1f
      curMatrix.setScale(1f, 1f)
      contentView.animationMatrix = curMatrix
    }
  }

  override fun beginHoldRefresh() {
    super.beginHoldRefresh()
  }

  override fun endHoldRefresh() {
    super.endHoldRefresh()
  }

  override fun holdRefresh(action: () -> Unit) {
    super.holdRefresh(action)
  }

  override fun setCursorTraceMarin(marginX: Int, marginY: Int) {
    super.setCursorTraceMarin(marginX, marginY)
  }

  override fun setCursorType(type: IScoreView.CursorType, value: Int?) {
    super.setCursorType(type, value)
  }

  override fun scrollTo(x: Int, y: Int, smooth: Boolean) {
    scrollView.scrollTo(x, y)
  }

  override fun moveCursor(
    measureIdx: Int,
    percent: Double,
    fromMm: Int?,
    fromNn: Int?,
    tick: Int?
  ): Boolean {
    return super.moveCursor(measureIdx, percent, fromMm, fromNn, tick)
  }

  override fun cleanXmlScore() {
    super.cleanXmlScore()
  }

  override fun cleanHighlight() {
    super.cleanHighlight()
  }

  override fun calue(dc: Double, g: Double, h: Double, t: Double): Double {
    return super.calue(dc, g, h, t)
  }

  /**
   * The Float overload is the one onTouch uses to measure the spread between the two fingers.
   */
  override fun distance(x1: Double, y1: Double, x2: Double, y2: Double): Double {
    return super.distance(x1, y1, x2, y2)
  }

  override fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Double {
    return super.distance(x1, y1, x2, y2)
  }
}
