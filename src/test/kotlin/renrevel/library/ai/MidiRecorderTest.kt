package renrevel.library.ai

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
import renrevel.library.midi.IMidi
import renrevel.library.midi.Midi
import renrevel.library.midiconnector.FakeMidiService
import java.time.Duration

/** The recorder over the "ai" stand-in, with a USB keyboard behind MidiManager. */
@RunWith(RobolectricTestRunner::class)
class MidiRecorderTest {
    @get:Rule val keyboard = FakeMidiService()
    private val app = RuntimeEnvironment.getApplication()
    private val notes = ArrayList<List<Int>>()
    private val finished = ArrayList<List<Any>>()
    private val callback = object : IMidiRecorderCallback {
        override fun onFinish(status: Int, filename: String, message: String) { finished.add(listOf(status, filename, message)) }
        override fun onNote(note: Int, duration: Int, start: Int) { notes.add(listOf(note, duration, start)) }
    }

    @After
    fun tearDown() {
        (IMidi.getInstance() as? Midi)?.destroy()
        IMidi.Companion::class.java.getDeclaredField("midi").apply { isAccessible = true }.set(IMidi, null)
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun key(status: Int, note: Int) {
        keyboard.play(1, status, note, 90)
        val end = System.currentTimeMillis() + 1000
        val before = notes.size
        while (notes.size == before && System.currentTimeMillis() < end) { idle(10); Thread.sleep(5) }
    }

    @Test
    fun recordsTheKeyboardBetweenStartAndStopAndReportsTheUpload() {
        keyboard.usb(1, "Keyboard")
        val recorder = IMidiRecorder.create(app)
        recorder.setCallback(callback)
        idle(1000)
        key(0x90, 59)
        assertTrue(recorder.start())
        assertFalse(recorder.start())
        key(0x90, 60)
        key(0x80, 60)
        assertTrue(recorder.stop())
        key(0x90, 61)
        assertEquals(listOf(listOf(1, 60, 90), listOf(0, 60, 90)), notes)

        // No upload service stands behind the engine: the upload fails through the finish callback.
        assertFalse(recorder.upload(true))
        idle()
        assertEquals(listOf(listOf(-1, "upload unavailable", "")), finished)
        recorder.destroy()
    }
}
