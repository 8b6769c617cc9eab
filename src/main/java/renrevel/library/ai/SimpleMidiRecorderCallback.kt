/*
 * Gives empty bodies for both IMidiRecorderCallback events, so a subclass overrides only onFinish
 * or onNote as needed.
 */
package renrevel.library.ai

open class SimpleMidiRecorderCallback : IMidiRecorderCallback {
    override fun onFinish(midiId: Int, event: String, result: String) { }
    override fun onNote(timestamp: Int, note: Int, velocity: Int) { }
}
