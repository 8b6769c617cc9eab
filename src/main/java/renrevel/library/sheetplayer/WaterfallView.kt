/*
 * Draws the notes the attached player reports as rectangles that scroll down to a key line, then
 * marks a key on that line. Every frame, onDraw asks the player for events and places each note:
 * across by getNotePosition and up or down by how far its start time is from now. It then hands
 * the last started note to the open drawShining, which subclasses may replace. The notes and both
 * drawShining overloads share one Paint, and its colour is set again before every rectangle.
 */
package renrevel.library.sheetplayer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.floor

/**
 * Falling notes: each note of the attached player's waterfall events falls towards the key line
 * at the bottom of the view and reaches it at its start time; the keys that sound shine there.
 * The 88 keys (21..108) share the width as 52 white keys, as on KeyboardView.
 */
open class WaterfallView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {
    /**
     * Null until attachPlayer is called; while it is null, onDraw draws nothing and schedules no
     * further frame.
     */
    private var player: IWaterfallCallback? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun attachPlayer(player: IWaterfallCallback) {
        this.player = player
        // This redraw starts the frame loop, which onDraw then keeps going through
        // postInvalidateOnAnimation.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val data = player?.onGetWaterfallEvents() ?: return
        val keyLine = (height - paddingBottom).toFloat()
        // The content height covers VISIBLE_TIME ms; with 600 px between the top padding and the
        // key line, each ms is 0.2 px.
        val pixelsPerMs = (keyLine - paddingTop) / VISIBLE_TIME
        var lastPlayedNote = -1
        for (e in data.events) {
            if (e.type != WaterfallEventType.WaterfallNote.ordinal) {
                continue
            }
            val (left, width) = getNotePosition(e.note)
            // The bottom edge sits above the line by the time still to wait: at 0.2 px/ms, a note
            // due in 1500 ms is 300 px up. Notes that have already started fall below the line.
            val bottom = keyLine - (e.time - data.currentTime) * pixelsPerMs
            paint.color = if (e.track % 2 == 0) RIGHT_HAND_COLOR else LEFT_HAND_COLOR
            // The rectangle grows upward by the note's duration, so at that scale a 500 ms note is
            // 100 px tall.
            canvas.drawRect(left, bottom - e.duration * pixelsPerMs, left + width, bottom, paint)
            if (e.time <= data.currentTime) {
                // Array order decides this: the last started event in the list wins, which is not
                // necessarily the one with the latest time.
                lastPlayedNote = e.note
            }
        }
        drawShining(canvas, data.events, data.currentTime, lastPlayedNote)
        postInvalidateOnAnimation()
    }

    /**
     * Shines the keys at the line; here the last note that has started.
     */
    open fun drawShining(canvas: Canvas, events: Array<WaterfallEvent>, currentTime: Int, lastPlayedNote: Int) {
        if (lastPlayedNote >= 0) {
            val position = getNotePosition(lastPlayedNote)
            drawShining(canvas, position.first, position.second, true)
        }
    }

    /**
     * Shines one key, from its left edge and width, at the key line.
     */
    fun drawShining(canvas: Canvas, left: Float, width: Float, played: Boolean) {
        val keyLine = (height - paddingBottom).toFloat()
        paint.color = if (played) PLAYED_COLOR else SHINING_COLOR
        canvas.drawRect(left, keyLine - SHINING_HEIGHT, left + width, keyLine, paint)
    }

    // 返回（左边位置，宽度）
    fun getNotePosition(note: Int): Pair<Float, Float> {
        // With 1040 px between the paddings, each of the 52 white keys is 20 px wide.
        val whiteKeyWidth = (width - paddingStart - paddingEnd) / 52f
        val octave = floor(note / 12.0).toFloat()
        val mod12 = note % 12
        // Below 5 the even pitch classes are white, and from 5 on the odd ones are, which gives
        // the seven white keys 0, 2, 4, 5, 7, 9 and 11.
        val isWhite = if (mod12 < 5) mod12 % 2 == 0 else mod12 % 2 == 1
        // This is the index among the octave's white keys; a black key takes the index of the
        // white key on its left, so 10 gives 5, the same as 9.
        val whiteIndex = if (isWhite) (mod12 + 1) / 2 else mod12 / 2
        // Note 21 (A0) is the first white key, at the left edge.
        val left = paddingStart + ((octave - 1) * 7 + whiteIndex - 5) * whiteKeyWidth
        return if (isWhite) {
            Pair(left, whiteKeyWidth)
        } else {
            // A black key is half as wide and starts three quarters of the way into its white key,
            // so it straddles the boundary: note 22 spans 0.75 to 1.25 white widths.
            Pair(left + whiteKeyWidth * 3 / 4, whiteKeyWidth / 2)
        }
    }

    companion object {
        private const val VISIBLE_TIME = 3000f
        private const val SHINING_HEIGHT = 12f
        private const val RIGHT_HAND_COLOR = 0xFF4CAF50.toInt()
        private const val LEFT_HAND_COLOR = 0xFF2196F3.toInt()
        private const val PLAYED_COLOR = 0xFFFFD54F.toInt()
        private const val SHINING_COLOR = 0xFFF391A9.toInt()
    }
}
