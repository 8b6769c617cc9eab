package renrevel.library.midi

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import renrevel.library.midiconnector.FakeMidiService
import renrevel.library.midiconnector.MidiConnector
import renrevel.library.sheetplayer.INoteCallback
import renrevel.library.sheetplayer.ISheetPlayer
import java.time.Duration

/** Midi between the MIDI connector (a USB keyboard behind MidiManager) and the native "midi" stand-in. */
@RunWith(RobolectricTestRunner::class)
class MidiTest {
    @get:Rule val keyboard = FakeMidiService()
    private val app = RuntimeEnvironment.getApplication()
    private var midi: Midi? = null

    @After
    fun tearDown() {
        shared(null)
        midi?.destroy()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Sets the Midi that IMidi hands to every player. */
    private fun shared(midi: IMidi?) = IMidi.Companion::class.java.getDeclaredField("midi").apply { isAccessible = true }.set(IMidi, midi)

    /** The callback object that Midi registered with the engine under this field name. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> engineCallback(field: String): T =
        Midi::class.java.getDeclaredField(field).apply { isAccessible = true }.get(midi) as T

    @Test
    fun engineRequestsReachTheKeyboard() {
        val info = keyboard.usb(1, "Keyboard")
        midi = Midi(app, false)
        idle(1000)
        assertTrue(midi!!.isConnected())

        // The keyboard answers the light handshake, so it may be sent notes and lights.
        keyboard.status(info)
        idle(1000)
        keyboard.sent(1)
        keyboard.play(1, 0xF0, 0x0B, 0x43, 0x43, 0x4D, 0x55, 0x53, 0x49, 0x43, 0x01, 0x02, 0x11, 0x22, 0xF7)
        repeat(100) { if (MidiConnector.instance.connections.values.first().lightType != 1) Thread.sleep(10) }

        engineCallback<Midi.INativeMidi.NativeMidiNoteCallback>("nativeMidiNoteCallback").onCallback(null, 1, 0, 60, 100)
        idle()
        assertEquals(listOf(0x90, 60, 100), keyboard.sent(1))
        engineCallback<Midi.INativeMidi.NativeMidiProgramChangeCallback>("nativeMidiProgramChangeCallback").onCallback(null, 3, 5)
        idle()
        assertEquals(listOf(0xC3, 5), keyboard.sent(1))
        engineCallback<Midi.INativeMidi.NativeMidiControlChangeCallback>("nativeMidiControlChangeCallback").onCallback(null, 2, 7, 100)
        idle()
        assertEquals(listOf(0xB2, 7, 100), keyboard.sent(1))
        engineCallback<Midi.INativeMidi.NativeMidiLightCallback>("nativeMidiLightCallback").onCallback(null, 1, 60, 0)
        idle()
        assertEquals(listOf(0xF0, 0x03, 0x11, 0x15, 60, 0xF7), keyboard.sent(1))
    }

    @Test
    fun keyboardNoteReachesThePlayerThroughTheEngine() {
        keyboard.usb(1, "Keyboard")
        shared(null)
        val player = ISheetPlayer.create(app)
        midi = IMidi.getInstance() as Midi
        idle(1000)
        val notes = ArrayList<String>()
        val listener = INoteCallback { on, pitch, track, _ -> notes.add("$on $pitch $track") }
        player.addNoteCallback(listener)
        keyboard.play(1, 0x90, 60, 100)
        repeat(200) { if (notes.isEmpty()) { Thread.sleep(10); idle() } }
        keyboard.play(1, 0x80, 60, 0)
        repeat(200) { if (notes.size < 2) { Thread.sleep(10); idle() } }
        assertEquals(listOf("true 60 0", "false 60 0"), notes)
        player.destroy()
    }
}
