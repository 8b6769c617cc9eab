/*
 * Feeds synthetic touches to the click-view widgets to check the pressed tint and click counting.
 * The image view tints while pressed and resets the tint on cancel. It also drops a second tap
 * within its cool-down, which runs on the wall clock, so the test sleeps past it. The text view
 * with stateFlag set tints its background instead and counts every tap. Neither counts taps while
 * disabled.
 */
package com.telnotra.rypeilian.ryWidgetView

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RyWidgetClickViewTest {
    /**
     * Fetched from Robolectric on each use.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Tint expected while pressed. PorterDuffColorFilter compares by colour and mode, so
     * assertEquals can match a fresh instance.
     */
    private val pressed = PorterDuffColorFilter(0x40000000, PorterDuff.Mode.SRC_ATOP)

    private fun touch(view: View, action: Int) {
        // Single-pointer event at (1,1), inside the 10 by 10 layout, stamped now for both down and
        // event time; it is recycled after dispatch.
        val event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1f, 1f, 0)
        view.onTouchEvent(event)
        event.recycle()
    }

    private fun tap(view: View) {
        touch(view, MotionEvent.ACTION_DOWN)
        touch(view, MotionEvent.ACTION_UP)
    }

    @Test
    fun imageViewTintsWhilePressedAndIgnoresASecondTapWithin400Ms() {
        val view = RyWidgetImageClickView(context).apply { layout(0, 0, 10, 10) }
        var clicks = 0
        view.setOnClickListener { clicks++ }
        touch(view, MotionEvent.ACTION_DOWN)
        assertEquals(pressed, view.colorFilter)
        touch(view, MotionEvent.ACTION_CANCEL)
        // Cancel leaves a filter with colour 0, not null.
        assertEquals(PorterDuffColorFilter(0, PorterDuff.Mode.SRC_ATOP), view.colorFilter)
        Thread.sleep(450)  // the cool-down runs on the wall clock
        tap(view)
        // The second tap comes well inside 400 ms of the first, so only one click is counted.
        tap(view)
        assertEquals(1, clicks)
        // a disabled view takes no tap
        view.isEnabled = false
        Thread.sleep(450)
        tap(view)
        assertEquals(1, clicks)
    }

    @Test
    fun textViewWithStateFlagTakesEveryTapAndTintsItsBackground() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(res.R.attr.stateFlag, "true").build()
        val view = RyWidgetTextClickView(context, attrs).apply { layout(0, 0, 10, 10); background = ColorDrawable() }
        var clicks = 0
        view.setOnClickListener { clicks++ }
        touch(view, MotionEvent.ACTION_DOWN)
        assertEquals(pressed, view.background.colorFilter)
        touch(view, MotionEvent.ACTION_UP)
        tap(view)
        assertEquals(2, clicks)
        view.isEnabled = false
        tap(view)
        assertEquals(2, clicks)
    }
}
