/*
 * Sits over the score view and holds the Flutter panel. Each gesture goes to the child views
 * first. When the children leave a down unhandled and it lands inside the touch zone, that down
 * and the rest of its gesture are copied to the view from sheetViewProvider. dragging remembers
 * this choice until up or cancel.
 */
package com.telnotra.rypeilian.ryActivity

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/**
 * 触摸拦截层
 * 子视图未处理的按下事件，若触摸已启用且位于上下不感应区域之间，
 * 则整段手势转发给谱子视图。
 */
internal class SheetOverlayView(
    context: Context,
    private val sheetViewProvider: () -> View?
) : FrameLayout(context) {

    /**
     * True only for a gesture whose down the children left unhandled inside the touch zone.
     */
    private var dragging = false
    private var touchEnabled = true

    private fun dpToPx(dp: Int): Float {
        return dp * resources.displayMetrics.density
    }

    private fun isInTouchZone(event: MotionEvent): Boolean {
        if (!touchEnabled) return false
        // Example: at density 2 the strips are 320 px and 300 px, so on a 2000 px tall overlay
        // only y strictly between 320 and 1700 counts.
        val topInset = dpToPx(160)   // 上方不感应的区域高度
        val bottomInset = dpToPx(150) // 下方不感应的区域高度

        if (event.y <= topInset) return false
        if (event.y >= height - bottomInset) return false

        return true
    }

    fun setTouchEnabled(enabled: Boolean) {
        touchEnabled = enabled
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val sheetView = sheetViewProvider()

        return when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = false
                val handled = super.dispatchTouchEvent(ev)
                if (handled) return true

                dragging = isInTouchZone(ev)
                if (dragging) {
                    // A copy is sent so the score view gets its own event object.
                    sheetView?.dispatchTouchEvent(MotionEvent.obtain(ev))
                    true
                } else {
                    false
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    sheetView?.dispatchTouchEvent(MotionEvent.obtain(ev))
                    true
                } else {
                    // Gestures that were not taken over reach the child views as usual.
                    super.dispatchTouchEvent(ev)
                }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    sheetView?.dispatchTouchEvent(MotionEvent.obtain(ev))
                    dragging = false
                    true
                } else {
                    super.dispatchTouchEvent(ev)
                }
            }

            else -> super.dispatchTouchEvent(ev)
        }
    }
}
