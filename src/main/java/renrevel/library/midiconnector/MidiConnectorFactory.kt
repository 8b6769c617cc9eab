/*
 * Builds the connector handed to callers, a MidiConnector2 for the given context, and checks that
 * the native library loads before returning it.
 */
package renrevel.library.midiconnector

import android.content.Context
import android.os.Handler
import android.os.Looper

abstract class MidiConnectorFactory {
    companion object {
        @JvmStatic
        fun createMidiConnector(context: Context): AbstractMidiConnector {
            val connector = MidiConnector2(context)
            val looper: Looper = context.mainLooper
            val handler = Handler(looper)
            // Runs after construction, so a failed native load throws here and no connector is
            // returned.
            NativeLoadHolder.verifyNativeLoaded()
            return connector
        }
    }
}
