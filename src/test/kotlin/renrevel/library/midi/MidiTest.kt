/*
 * Checks Midi between the connector, which FakeMidiService feeds with a USB keyboard, and the
 * engines above it. One test calls Midi's private native callbacks and reads the bytes written to
 * the keyboard's input port. The others play bytes from the keyboard and wait for the player's
 * note listener or the recorder's callbacks. Each device is registered before its engine is
 * created and then given a second of looper time so that it is connected first.
 */
package renrevel.library.midi

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import renrevel.library.ai.IMidiRecorder
import renrevel.library.ai.IMidiRecorderCallback
import renrevel.library.field
import renrevel.library.midiconnector.FakeMidiService
import renrevel.library.midiconnector.MidiConnector
import renrevel.library.resetMidi
import renrevel.library.sheetplayer.INoteCallback
import renrevel.library.sheetplayer.ISheetPlayer
import java.time.Duration

/**
 * Midi between the MIDI connector (a USB keyboard behind MidiManager) and the native "midi"
 * stand-in, and the engines that take the keyboard's notes from it (the player, the recorder).
 */
@RunWith(RobolectricTestRunner::class)
class MidiTest {
    /**
     * As a rule, it installs the MIDI service before each test and removes the connector
     * singletons after it.
     */
    @get:Rule val keyboard = FakeMidiService()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = resetMidi()

    /**
     * Advances the looper clock by ms, running the delayed tasks that fall due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The keyboard sends a note; then idles until the listener has seen one more (at most a second). */
    private fun key(notes: List<Any>, status: Int, note: Int, velocity: Int) {
        // Works with any listener's list: it waits for one more entry, and on timeout returns
        // quietly, leaving the assertion that follows to fail.
        val before = notes.size
        keyboard.play(1, status, note, velocity)
        val end = System.currentTimeMillis() + 1000
        while (notes.size == before && System.currentTimeMillis() < end) { idle(10); Thread.sleep(5) }
    }

    @Test
    fun engineRequestsReachTheKeyboard() {
        val info = keyboard.usb(1, "Keyboard")
        val midi = IMidi.initialize(app, false) as Midi
        idle(1000)
        assertTrue(midi.isConnected())

        // The keyboard answers the light handshake, so it may be sent notes and lights.
        keyboard.status(info)
        idle(1000)
        // Discards everything written to the keyboard so far, so each read below sees only the
        // output of one callback.
        keyboard.sent(1)
        keyboard.play(1, 0xF0, 0x0B, 0x43, 0x43, 0x4D, 0x55, 0x53, 0x49, 0x43, 0x01, 0x02, 0x11, 0x22, 0xF7)
        // Waits up to about a second for the connector's reader thread to mark the connection with
        // light type 1.
        repeat(100) { if (MidiConnector.instance.connections.values.first().lightType != 1) Thread.sleep(10) }

        midi.field<Midi.INativeMidi.NativeMidiNoteCallback>("nativeMidiNoteCallback").onCallback(null, 1, 0, 60, 100)
        idle()
        assertEquals(listOf(0x90, 60, 100), keyboard.sent(1))
        // A program change on channel 3 has status 0xC0 plus 3, which is 0xC3; the control change
        // on channel 2 below becomes 0xB2.
        midi.field<Midi.INativeMidi.NativeMidiProgramChangeCallback>("nativeMidiProgramChangeCallback").onCallback(null, 3, 5)
        idle()
        assertEquals(listOf(0xC3, 5), keyboard.sent(1))
        midi.field<Midi.INativeMidi.NativeMidiControlChangeCallback>("nativeMidiControlChangeCallback").onCallback(null, 2, 7, 100)
        idle()
        assertEquals(listOf(0xB2, 7, 100), keyboard.sent(1))
        midi.field<Midi.INativeMidi.NativeMidiLightCallback>("nativeMidiLightCallback").onCallback(null, 1, 60, 0)
        idle()
        assertEquals(listOf(0xF0, 0x03, 0x11, 0x15, 60, 0xF7), keyboard.sent(1))
    }

    @Test
    fun keyboardNoteReachesThePlayerThroughTheEngine() {
        keyboard.usb(1, "Keyboard")
        val player = ISheetPlayer.create(app)
        idle(1000)
        val notes = ArrayList<String>()
        // Records the on flag, the pitch and the track as one string per note.
        val listener = INoteCallback { on, pitch, track, _ -> notes.add("$on $pitch $track") }
        player.addNoteCallback(listener)
        key(notes, 0x90, 60, 100)
        key(notes, 0x80, 60, 0)
        assertEquals(listOf("true 60 0", "false 60 0"), notes)
        player.destroy()
    }

    @Test
    fun recorderRecordsTheKeyboardBetweenStartAndStopAndReportsTheUpload() {
        keyboard.usb(1, "Keyboard")
        val notes = ArrayList<List<Int>>()
        val finished = ArrayList<List<Any>>()
        val recorder = IMidiRecorder.create(app)
        recorder.setCallback(object : IMidiRecorderCallback {
            override fun onFinish(status: Int, filename: String, message: String) { finished.add(listOf(status, filename, message)) }
            override fun onNote(note: Int, duration: Int, start: Int) { notes.add(listOf(note, duration, start)) }
        })
        idle(1000)
        // This note is played before start, so it is not recorded, and the helper waits its full
        // second because no entry arrives.
        key(notes, 0x90, 59, 90)
        assertTrue(recorder.start())
        // A second start while recording returns false.
        assertFalse(recorder.start())
        key(notes, 0x90, 60, 90)
        key(notes, 0x80, 60, 90)
        assertTrue(recorder.stop())
        // After stop, notes are no longer recorded.
        key(notes, 0x90, 61, 90)
        // The note-on arrives as [1, 60, 90] and the note-off as [0, 60, 90], in onNote's argument
        // order.
        assertEquals(listOf(listOf(1, 60, 90), listOf(0, 60, 90)), notes)

        // No upload service stands behind the engine: the upload fails through the finish callback.
        assertFalse(recorder.upload(true))
        idle()
        // Status -1, with "upload unavailable" in the filename position.
        assertEquals(listOf(listOf(-1, "upload unavailable", "")), finished)
        recorder.destroy()
    }
}
