/*
 * Highlights pressed keys in one of two ways, chosen by the flag set through setDrawShiningFlag.
 * One uses a live note map fed by an Ai note listener. The other uses the waterfall note events
 * active at the draw time. attachAi registers the listener only when given the concrete Ai class;
 * any other IAi leaves the map empty. The listener and the draw loop both lock the map, so a draw
 * never iterates while notes change.
 */
package renrevel.library.ai

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import renrevel.library.sheetplayer.WaterfallEvent
import renrevel.library.sheetplayer.WaterfallEventType
import renrevel.library.sheetplayer.WaterfallView
import java.util.Collections

class AiWaterfallView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : WaterfallView(context, attrs, defStyle) {
    /**
     * Maps a note to the played flag of its latest key-on; a repeated key-on overwrites it and a
     * key-off removes it.
     */
    private val currentNotes: MutableMap<Int, Boolean> = Collections.synchronizedMap(
        HashMap()
    )
    private val noteListener: IAiNoteListener = object : IAiNoteListener {
        override fun onAiNotes(notes: IntArray, keyOn: Boolean, played: Boolean) {
            synchronized(currentNotes) {
                for (note in notes) {
                    if (keyOn) {
                        if (note == 60) {
                            println("[Ai]note press: 60")
                        }
                        currentNotes[note] = played
                    } else {
                        currentNotes.remove(note)
                    }
                }
            }
        }
    }

    private var drawShiningPlayedOnly = false

    fun attachAi(ai: IAi) {
        if (ai is Ai) {
            ai.setNoteListener(noteListener)
        }
    }

    override fun drawShining(
        canvas: Canvas,
        events: Array<WaterfallEvent>,
        currentTime: Int,
        lastPlayedNote: Int
    ) {
        if (drawShiningPlayedOnly) {
            synchronized(currentNotes) {
                currentNotes.forEach { (n, _) ->
                    val notePosition = getNotePosition(n)
                    // Every held note is drawn with true; the stored played flag is not read here.
                    drawShining(canvas, notePosition.first, notePosition.second, true)
                    if (n == 60) {
                        println("[Ai]note shining: $n")
                    }
                }
            }
        } else {
            // An event at time 1000 with duration 200 shines for currentTime 1000 to 1199; tracks
            // 0 and 2 give true, track 1 false.
            val notes = events
                .filter { el -> el.type == WaterfallEventType.WaterfallNote.ordinal }
                .filter { e -> currentTime >= e.time && currentTime < e.time + e.duration }
                .map { n ->
                    Pair(
                        n.note,
                        n.track % 2 == 0
                    )
                }
            notes.forEach { p: kotlin.Pair<Int, Boolean> ->
                val notePosition = getNotePosition(p.first)
                drawShining(canvas, notePosition.first, notePosition.second, p.second)
            }
        }
    }

    fun setDrawShiningFlag(drawShiningPlayedOnly: Boolean) {
        this.drawShiningPlayedOnly = drawShiningPlayedOnly
    }
}
