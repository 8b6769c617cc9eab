/*
 * Draws an 88-key piano keyboard on a SurfaceView and highlights keys that were reported as played
 * within the last second. onNotesDetected stamps each note with the current time in a shared
 * concurrent map. A background DrawThread, started when the surface is created and stopped when it
 * is destroyed, repaints at about 60 frames per second and prunes expired stamps before each
 * frame. Key geometry comes from getNotePosition, which spreads 52 white keys across the width
 * left after padding.
 */
package renrevel.library.sheetplayer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.floor

class KeyboardView @JvmOverloads constructor(context: Context, attr: AttributeSet? = null, defStyle: Int = 0)
    : SurfaceView(context, attr, defStyle), SurfaceHolder.Callback {
    /**
     * Maps a MIDI note number to the millisecond time at which it was last reported; both the
     * caller's thread and the draw thread touch it.
     */
    private val pressedNotes = ConcurrentHashMap<Int, Long>()
    private val paint: Paint
    private var running = false

    /**
     * Rebuilds the map with only entries newer than PRESS_DURATION: a note stamped 1000 ms or more
     * ago is dropped, so its key returns to the unpressed colour.
     */
    private fun clearOld() {
        val currTime: Long = System.currentTimeMillis()
        val newNotes = LinkedHashMap<Int, Long>()
        for (note in pressedNotes.entries) {
            if (note.value > currTime - PRESS_DURATION) {
                newNotes[note.key] = note.value
            }
        }
        pressedNotes.clear()
        pressedNotes.putAll(newNotes)
    }

    private inner class DrawThread : Thread() {
        override fun run() {
            while (running) {
                val start: Long = System.currentTimeMillis()
                tryDraw()
                val used: Long = System.currentTimeMillis() - start
                // Frame pacing: 1000 / 60 is 16 ms in integer math, so a frame that took 6 ms
                // sleeps 10 ms; a slower frame starts the next one at once.
                if (used < 1000L / FPS) {
                    try {
                        Thread.sleep(1000L / 60 - used)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Repeated notes simply refresh their timestamp, which keeps the key lit for another second.
     */
    fun onNotesDetected(notes: IntArray) {
        clearOld()
        val currTime: Long = System.currentTimeMillis()
        for (note in notes) {
            pressedNotes[note] = currTime
        }
    }

    private fun doDraw(canvas: Canvas) {
        clearOld()
        // MIDI 21 to 108 is the standard 88-key range; white keys are painted first so that black
        // keys drawn afterwards sit on top of them.
        for (note in 21..108) {
            val (isWhite, left, width) = getNotePosition(note)
            if (isWhite) {
                drawNote(canvas, note, isWhite, left, width)
            }
        }
        for (note in 21..108) {
            val (isWhite, left, width) = getNotePosition(note)
            if (!isWhite) {
                drawNote(canvas, note, isWhite, left, width)
            }
        }
    }

    private fun drawNote(
            canvas: Canvas,
            note: Int,
            isWhite: Boolean,
            left: Int,
            width: Int
    ) {
        val availHeight = availHeight
        val pressed = pressedNotes.containsKey(note)
        // Black keys are two thirds as tall as white keys, leaving the lower part of the white
        // keys visible.
        val height = if (isWhite) availHeight else availHeight * 2 / 3
        if (pressed && isWhite) {
            paint.color = 0xFFFEDCBD.toInt()
        } else if (pressed && !isWhite) {
            paint.color = 0xFFF391A9.toInt()
        } else if (!pressed && isWhite) {
            paint.color = -0x1
        } else {
            paint.color = -0x1000000
        }
        val rect = RectF(left.toFloat(), 0f, left + width.toFloat(), height.toFloat())
        paint.style = Paint.Style.FILL
        canvas.drawRect(rect, paint)
        paint.color = 0xFF0000FF.toInt()
        paint.style = Paint.Style.STROKE
        canvas.drawRect(rect, paint)
    }

    // 返回（是否白键，左边位置，宽度）
    private fun getNotePosition(note: Int): Triple<Boolean, Int, Int> {
        val whiteKeyWidth = availWidth / 52.0
        val blackKeyWidth = whiteKeyWidth / 2
        // A shift of minus 12 white-key widths puts note 21 at x = 0: octave 1 adds 7 widths and
        // whiteIndex 5 adds 5 more.
        val margin = -availWidth / 52.0 * 12
        val octave = floor(note / 12.0)
        val mod12 = note % 12
        // Pitch classes 0, 2, 4, 5, 7, 9 and 11 are white; the rest are black.
        val isWhite = if (mod12 < 5) mod12 % 2 == 0 else mod12 % 2 == 1
        // For black keys this is the index of the white key to the left, so 22 (mod 12 = 10) gets
        // index 5, the same as 21.
        val whiteIndex = if (isWhite) floor((mod12 + 1) / 2.0) else floor(mod12 / 2.0)
        return if (isWhite) {
            Triple(isWhite,
                paddingStart + (margin + octave * whiteKeyWidth * 7 + whiteIndex * whiteKeyWidth).toInt(),
                whiteKeyWidth.toInt())
        } else {
            // The black key is centred on the boundary after its left white neighbour: with width
            // w, key 22 spans from 0.75w to 1.25w.
            Triple(isWhite,
                paddingStart + (margin
                        + octave * whiteKeyWidth * 7
                        + whiteIndex * whiteKeyWidth
                        + whiteKeyWidth - blackKeyWidth / 2).toInt(),
                blackKeyWidth.toInt())
        }
    }

    override fun surfaceChanged(
            holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // The guard stops a second draw thread from starting if the surface is created again while
        // one is still running.
        if (!running) {
            running = true
            DrawThread().start()
        }
        Log.d("KeyboardView", "surface created")
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Clearing the flag ends the draw loop after its current frame; tryDraw also checks it so
        // that no new canvas is locked.
        running = false
        Log.d("KeyboardView", "surface destroyed")
    }

    private fun tryDraw() {
        if (!running) {
            return
        }
        var canvas: Canvas? = null
        try {
            // lockCanvas can return null when the surface is not ready, in which case that frame
            // is skipped.
            canvas = holder?.lockCanvas()
            if (canvas != null) {
                doDraw(canvas)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        } finally {
            // The canvas is posted only when it was actually locked, and failures are logged so
            // that the draw loop keeps running.
            if (canvas != null) {
                try {
                    holder?.unlockCanvasAndPost(canvas)
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Width and height are the measured size minus padding; paddingStart is added back when keys
     * are positioned.
     */
    private val availWidth: Int
        private get() = measuredWidth - paddingStart - paddingEnd

    private val availHeight: Int
        private get() = measuredHeight - paddingTop - paddingBottom

    companion object {
        private const val PRESS_DURATION = 1000
        private const val FPS = 60
    }

    init {
        holder?.addCallback(this)
        holder?.setFormat(PixelFormat.TRANSLUCENT)
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
    }
}
