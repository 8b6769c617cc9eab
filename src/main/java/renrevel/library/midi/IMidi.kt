/*
 * Declares the connection and light-reset operations of a MIDI device, and holds one shared
 * instance that initialize creates lazily and that instance or getInstance read back.
 */
package renrevel.library.midi

import android.content.Context

interface IMidi {

    fun isConnected(): Boolean

    fun resetConnectState()

    fun resetLights(resetColor: Boolean = false)

    companion object {

        private var midi: IMidi? = null

        internal val instance: IMidi? get() = midi

        fun getInstance(): IMidi? = midi

        // Returns the stored instance when one exists, so context and backup only take effect on
        // the first call.
        internal fun initialize(context: Context, backup: Boolean): IMidi {
            return midi ?: Midi(context, backup).also { midi = it }
        }

    }
}
