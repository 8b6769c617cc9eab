/*
 * Single-method callback that receives one log message per call.
 */
package renrevel.library.midiconnector

interface ILogCallback {
    fun onLog(msg: String)
}
