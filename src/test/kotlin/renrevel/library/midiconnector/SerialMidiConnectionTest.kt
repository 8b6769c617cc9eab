/*
 * Connects MidiConnector's serial link to the slave side of a pseudo-terminal and plays the
 * keyboard from the master side. LibC binds the few C library calls needed, through JNA.
 * connected() opens the master, unlocks the slave, configures the link with the slave's path at
 * 57600 baud and waits for the connection event. Bytes written to the master arrive as input, and
 * bytes the connector sends are read back from the master. Each test closes the master; in the
 * second test the close also plays the part of unplugging the device.
 */
package renrevel.library.midiconnector

import com.sun.jna.Library
import com.sun.jna.Native
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Serial MIDI through the native MidiDispatcher stand-in, on a pseudo-terminal that plays the keyboard. */
@RunWith(RobolectricTestRunner::class)
class SerialMidiConnectionTest {
    interface LibC : Library {
        fun posix_openpt(flags: Int): Int
        fun grantpt(fd: Int): Int
        fun unlockpt(fd: Int): Int
        fun ptsname(fd: Int): String
        fun read(fd: Int, buffer: ByteArray, count: Long): Long
        fun write(fd: Int, buffer: ByteArray, count: Long): Long
        fun close(fd: Int): Int
    }

    @get:Rule val midi = FakeMidiService()
    private val libc = Native.load("c", LibC::class.java)
    private val app = RuntimeEnvironment.getApplication()
    private val callback = ConnectEvents()
    private val events = callback.events

    /** Opens the pseudo-terminal's keyboard end and connects the serial link to its port: (keyboard end, port, link). */
    private fun connected(): Triple<Int, String, MidiConnector> {
        val master = libc.posix_openpt(2 or 2048) // O_RDWR | O_NONBLOCK: a missing message fails the read instead of blocking it
        // grantpt and unlockpt must run before the slave named by ptsname can be opened.
        libc.grantpt(master)
        libc.unlockpt(master)
        val path = libc.ptsname(master)
        val connector = MidiConnector.getInstance(app, false)
        connector.addCallback(callback)
        assertTrue(connector.serial().configure(path, 57600))
        connector.serial().connect()
        // Waits for the first ConnectEvents entry, because the link opens asynchronously.
        callback.await(1)
        assertEquals("connected Usb serial:$path", events[0])
        return Triple(master, path, connector)
    }

    @Test
    fun serialKeyboardIsOpenedPlaysAndListens() {
        val (master, path, connector) = connected()
        try {
            val serial = connector.serial()
            assertEquals(EConnectType.Usb, connector.connected())
            assertEquals("Serial MIDI", connector.usb()!!.name())

            // Two notes in running status, with a clock byte between them.
            libc.write(master, byteArrayOf(0x90.toByte(), 60, 100, 0xF8.toByte(), 60, 0), 6)
            callback.await(3)
            assertEquals(listOf("note Usb serial:$path 1 60 100", "note Usb serial:$path 0 60 0"), events.drop(1))

            connector.sendNote(1, 3, 62, 80)
            val out = ByteArray(16)
            // The read returns exactly the three bytes of the note; channel 3 makes the status
            // byte 0x93.
            assertEquals(3L, libc.read(master, out, 16))
            assertEquals(listOf(0x93, 62, 80), out.take(3).map { it.toInt() and 0xFF })
            // The serial link takes the lights of its handshake type (3): one message per key, then a reset.
            connector.controlLight(1, 62, 0)
            assertEquals(8L, libc.read(master, out, 16))
            // Key 62 and state 1 sit between the four header bytes and F7.
            assertEquals(listOf(0xF0, 0x4D, 0x4C, 0x4E, 0x45, 62, 1, 0xF7), out.take(8).map { it.toInt() and 0xFF })
            connector.resetLights(false)
            assertEquals(8L, libc.read(master, out, 16))
            assertEquals(listOf(0xF0, 0x4D, 0x4C, 0x4E, 0x45, 0, 0x11, 0xF7), out.take(8).map { it.toInt() and 0xFF })

            serial.disconnect()
            // The disconnect is the fourth event, at index 3.
            callback.await(4)
            assertEquals("disconnected Usb serial:$path", events[3])
            assertEquals(EConnectType.None, connector.connected())
        } finally {
            libc.close(master)
        }
    }

    @Test
    fun aPortWhoseOtherEndClosesIsReportedGoneOnce() {
        val (master, path, connector) = connected()
        libc.close(master)
        callback.await(2)
        // Waits a further 300 ms so that a second disconnect report would have time to arrive and
        // fail the exact list below.
        Thread.sleep(300)
        assertEquals(listOf("connected Usb serial:$path", "disconnected Usb serial:$path"), events)
        assertEquals(EConnectType.None, connector.connected())
    }
}
