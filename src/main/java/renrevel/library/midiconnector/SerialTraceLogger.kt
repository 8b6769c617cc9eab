/*
 * Writes each serial trace line to Logcat at error level under SerialMidiTrace.
 */
package renrevel.library.midiconnector

import android.util.Log

val SerialTraceLogger: (String) -> Unit = {
    Log.e("SerialMidiTrace", it)
}
