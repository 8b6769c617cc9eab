package renrevel.library.midiconnector

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/** The legacy stack: without android.software.midi, LegacyMidiConnector runs Bluetooth LE MIDI over its own GATT central. */
@RunWith(RobolectricTestRunner::class)
class LegacyMidiConnectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    private val callback = ConnectEvents()
    private val events = callback.events

    @After
    fun tearDown() {
        MidiConnectorProxy.instance?.destroy()
        MidiConnectorProxy.instance = null
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun bleMidiDeviceConnectsPlaysAndGoes() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val connector = IMidiConnector.create(app, false)
        connector.addCallback(callback)
        val ble = connector.ble()!!
        assertTrue(ble.setup(app))
        assertTrue(ble.isScanning())

        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Keys")
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(1, ScanResult(device, null, 0, 0))
        idle()
        assertEquals(listOf("found 00:11:22:33:44:55 Keys"), events)

        ble.connect("00:11:22:33:44:55")
        val gatt = shadowOf(device).bluetoothGatts.single()
        val midiIo = BluetoothGattCharacteristic(UUID.fromString("7772e5db-3868-4112-a1a9-f2669d106bf3"),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0)
        midiIo.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.fromString("03b80e5a-ede8-4b33-a751-6ce34ec4c700"), 0).apply { addCharacteristic(midiIo) })
        shadowOf(gatt).notifyConnection("00:11:22:33:44:55")
        idle(1000)
        assertEquals("connected Ble 00:11:22:33:44:55", events.last())
        assertEquals(EConnectType.Ble, connector.connected())
        // The light probe goes out first, in BLE-MIDI framing: header, timestamp, message, timestamp, F7.
        val probe = shadowOf(gatt).latestWrittenBytes
        assertEquals(listOf(0xF0, 0x03, 0x0A, 0x00, 0x00), probe.drop(2).take(5).map { it.toInt() and 0xFF })
        assertEquals(0xF7, probe.last().toInt() and 0xFF)

        // A note on, a note off in running status, then a SysEx over two packets with a clock byte inside.
        val input = shadowOf(gatt).gattCallback
        input.onCharacteristicChanged(gatt, midiIo, bytes(0x80, 0x80, 0x90, 60, 100, 60, 0))
        input.onCharacteristicChanged(gatt, midiIo, bytes(0x80, 0x81, 0xF0, 0x43, 0x43, 0x82, 0xF8))
        input.onCharacteristicChanged(gatt, midiIo, bytes(0x80, 0x4D, 0x55, 0x83, 0xF7))
        assertEquals(listOf(
            "note Ble 00:11:22:33:44:55 1 60 100",
            "note Ble 00:11:22:33:44:55 0 60 0",
            "sysex Ble 00:11:22:33:44:55 F0 43 43 4D 55 F7"), events.takeLast(3))

        connector.sendNote(1, 2, 64, 90)
        assertEquals(listOf(0x92, 64, 90), shadowOf(gatt).latestWrittenBytes.drop(2).map { it.toInt() and 0xFF })

        // The keyboard answers the probe as a light keyboard: lights go to it, notes no longer.
        input.onCharacteristicChanged(gatt, midiIo, bytes(0x80, 0x80, 0xF0, 0x03, 0x0A, 0x00, 0x00, 0x81, 0xF7))
        assertFalse(connector.canSendNote())
        connector.controlLight(1, 76, 0)
        idle(10)
        // The key map goes out in 20-byte packets; the last one holds keys 26..28 of F0 03 20 1D, key 28 lit.
        val lights = shadowOf(gatt).latestWrittenBytes
        assertEquals(listOf(26, 0, 27, 0, 28, 1), lights.drop(1).take(6).map { it.toInt() and 0xFF })
        // As a dual-light keyboard (mode 1) the keys below go to its second strip as well.
        input.onCharacteristicChanged(gatt, midiIo, bytes(0x80, 0x80, 0xF0, 0x03, 0x0A, 0x01, 0x00, 0x81, 0xF7))
        connector.controlLight(1, 47, 0)
        idle(10)
        // Its last packet ends with key 23 (note 47) lit, a timestamp and F7.
        val strip2 = shadowOf(gatt).latestWrittenBytes.map { it.toInt() and 0xFF }
        assertEquals(listOf(22, 0, 23, 1), strip2.dropLast(2).takeLast(4))

        shadowOf(gatt).notifyDisconnection("00:11:22:33:44:55")
        idle()
        assertEquals("disconnected Ble 00:11:22:33:44:55", events.last())
        assertEquals(EConnectType.None, connector.connected())
        assertTrue(connector.canSendNote())
        assertTrue(shadowOf(gatt).isClosed)
    }
}
