/*
 * Exercises the MIDI connector under Robolectric against the FakeMidiService rule, driving USB and
 * Bluetooth LE devices and checking the lines the callback records and the bytes the fake reports
 * as sent. Each test builds its connector through a helper that registers the callback and
 * advances the main looper a second, so work the connector queues at start has run. Device input
 * is injected with midi.play and midi.status, and the looper must be idled (or callback.await
 * used) before events or midi.sent are read. Scan status lines go into the same events list as
 * connection events, so their order is shared.
 */
package renrevel.library.midiconnector

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The modern stack: MidiConnector over Android's MidiManager and Bluetooth LE scanner. */
@RunWith(RobolectricTestRunner::class)
class MidiConnectorTest {
    @get:Rule val midi = FakeMidiService()
    private val app = RuntimeEnvironment.getApplication()
    private val callback = ConnectEvents()
    /**
     * The scan listener appends to this same list, so scan status and connection events interleave
     * in one order.
     */
    private val events = callback.events
    // Held here: the scanner keeps its status listener weakly.
    private val scanListener = object : IBleScanStatusCallback {
        override fun onScanStatusChange(scanning: Boolean) { events += "scanning $scanning" }
    }

    /**
     * Runs due main-looper work and advances the fake clock by ms; the default 0 only drains what
     * is already due, so delayed steps need a larger value.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The one-second idle lets work the connector schedules after creation run before a test
     * inspects it.
     */
    private fun connector() = IMidiConnector.create(app).also { it.addCallback(callback); idle(1000) }

    /** The Bluetooth piano 00:11:22:33:44:55, connected. */
    private fun bleConnected() = connector().also {
        // The device is registered with the fake service before connect, so connect can find it by
        // address; port 2 is the one whose sent bytes a later test reads.
        midi.ble(2, device("00:11:22:33:44:55"), "Piano")
        it.ble()!!.connect("00:11:22:33:44:55")
        idle()
    }

    private fun device(address: String): BluetoothDevice =
        app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(address)

    @Test
    fun createPicksTheConnectorByTheMidiFeature() {
        val modern = IMidiConnector.create(app)
        assertTrue(modern is MidiConnector)
        modern.destroy()
        // A destroyed connector is not handed out again: the new one registers with the MIDI service.
        midi.listener = null
        assertNotSame(modern, connector())
        assertTrue(midi.listener != null)
        MidiConnector.instance.destroy()

        shadowOf(app.packageManager).setSystemFeature("android.software.midi", false)
        val proxy = IMidiConnector.create(app)
        assertTrue(proxy is MidiConnectorProxy)
        // Without the MIDI feature the proxy still hands out the Bluetooth object of the shared
        // MidiConnector instance.
        assertSame(MidiConnector.instance.ble(), proxy.ble())
    }

    @Test
    fun usbKeyboardIsOpenedPlaysAndAnswersTheHandshake() {
        val info = midi.usb(1, "Keyboard")
        val connector = connector()
        idle()
        assertEquals(listOf("connected Usb USB:Keyboard"), events)
        assertEquals(EConnectType.Usb, connector.connected())
        assertEquals("Keyboard", connector.usb()!!.name())
        assertTrue(connector.canSendNote())

        // The status change starts the handshake; its first probe goes out even before the device answered.
        midi.status(info)
        idle(1000)
        assertEquals(listOf(0xF0, 0x01, 0x7F, 0xF7), midi.sent(1))
        // Until the keyboard answers the handshake no note is sent to it, so the port records
        // nothing.
        connector.sendNote(1, 0, 60, 100)
        idle()
        assertEquals(emptyList<Int>(), midi.sent(1))

        // Standard MIDI status bytes: 0x90 is note-on and 0x80 note-off on channel 0; the event
        // text carries 1 or 0 for on or off before note and velocity.
        midi.play(1, 0x90, 60, 100)
        // Input is counted rather than idled for: await(2) waits for the connected line plus this
        // note.
        callback.await(2)
        midi.play(1, 0x80, 60, 0)
        callback.await(3)
        assertEquals(listOf("note Usb USB:Keyboard 1 60 100", "note Usb USB:Keyboard 0 60 0"), events.drop(1))
        // A note inside an open SysEx ends it unfinished, so the reply below comes whole.
        midi.play(1, 0xF0, 0x43, 0x90, 62, 90)
        // The fourth event is the note carried inside the unfinished SysEx.
        callback.await(4)

        // The verification reply makes it a light keyboard of type 1, which may be sent to; the
        // keyboard's active sensing (FE) inside it is real-time and leaves the reply whole.
        midi.play(1, 0xF0, 0x0B, 0x43, 0x43, 0x4D, 0x55, 0xFE, 0x53, 0x49, 0x43, 0x01, 0x02, 0x11, 0x22, 0xF7)
        val bundle = connector as MidiConnector
        // Polls up to 100 times at 10 ms, about a second, since lightType is set once the reply
        // has been parsed and not at once.
        repeat(100) { if (bundle.connections.values.first().lightType != 1) Thread.sleep(10) }
        assertEquals(1, bundle.connections.values.first().lightType)

        connector.sendNote(1, 0, 60, 100)
        idle()
        assertEquals(listOf(0x90, 60, 100), midi.sent(1))
        // Controller on channel 2 goes out as 0xB0 | 2 = 0xB2, followed by controller 7 and value
        // 100.
        connector.controlChange(2, 7, 100)
        idle()
        assertEquals(listOf(0xB2, 7, 100), midi.sent(1))
        // Program change on channel 3 is 0xC0 | 3 = 0xC3 and carries a single data byte.
        connector.programChange(3, 5)
        idle()
        assertEquals(listOf(0xC3, 5), midi.sent(1))
        // The light command goes out as a SysEx framed by F0 and F7 with note 60 inside.
        connector.controlLight(1, 60, 0)
        idle()
        assertEquals(listOf(0xF0, 0x03, 0x11, 0x15, 60, 0xF7), midi.sent(1))

        // Closing turns the keyboard's lights off before its ports go.
        connector.destroy()
        idle()
        assertEquals(listOf(0xF0, 0x01, 0x10, 0xF7), midi.sent(1))
    }

    @Test
    fun bleDeviceConnectsAndDisconnectsThroughMidiManager() {
        val connector = bleConnected()
        assertEquals(listOf("connected Ble 00:11:22:33:44:55"), events)
        assertEquals(EConnectType.Ble, connector.connected())
        assertEquals(setOf("00:11:22:33:44:55"), connector.ble()!!.connections())
        assertEquals("Piano", connector.ble()!!.devices()["00:11:22:33:44:55"])

        // A handshake still pending when the device closes must not loop between the bundle and its transport.
        midi.status(midi.bluetoothInfo("00:11:22:33:44:55"))
        idle()
        connector.ble()!!.disconnect("00:11:22:33:44:55")
        // Five seconds lets the disconnect and any timed handshake steps run out before the last
        // event is checked.
        idle(5000)
        assertEquals("disconnected Ble 00:11:22:33:44:55", events.last())
        assertEquals(EConnectType.None, connector.connected())
        assertTrue(connector.ble()!!.connections().isEmpty())
    }

    @Test
    fun bleDeviceWithLightsOffIsProbedWhenItsPortOpens() {
        val connector = bleConnected()
        connector.enableLights(false)
        midi.status(midi.bluetoothInfo("00:11:22:33:44:55"))
        idle(3000)
        // Port 2 is the id the Bluetooth device was registered with in bleConnected.
        assertEquals(listOf(0xF0, 0x01, 0x7F, 0xF7), midi.sent(2))
    }

    @Test
    fun bleScanReportsFoundDevices() {
        // An enabled adapter plus both permissions lets setup start a scan, which reports scanning
        // true through the listener.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val connector = connector()
        connector.ble()!!.setScanStatusListener(scanListener)
        assertTrue(connector.ble()!!.setup(app))
        assertEquals(listOf("scanning true"), events)

        val device = device("66:55:44:33:22:11")
        shadowOf(device).setName("Piano")
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        val scanner = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner)
        // single() also asserts that exactly one scan callback is registered; the result has no
        // scan record and zero RSSI and timestamp.
        scanner.scanCallbacks.single().onScanResult(1, ScanResult(device, null, 0, 0))
        idle()
        assertEquals("found 66:55:44:33:22:11 Piano", events.last())
        assertTrue(connector.ble()!!.isScanning())
    }

    @Test
    fun authorizeAsksForTheBluetoothPermissions() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ble = connector().ble()!!
        ble.authorize(activity)
        idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(2845, request.requestCode)
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), request.requestedPermissions.toList())
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED, so one denied permission makes the
        // result false.
        assertEquals(false, ble.handleAuthorizeResult(2845, request.requestedPermissions, intArrayOf(0, -1)))
    }
}
