/*
 * A JUnit rule that backs a real MidiManager with dynamic proxies of IMidiManager and
 * IMidiDeviceServer. usb() lists a device for discovery, while ble() keeps one to be opened by its
 * address. Opening either kind returns a server whose input port is a regular file and whose
 * output port is a FIFO in a temporary directory. Tests drive a device with play(), which writes a
 * packet into the FIFO, and read what the app wrote with sent(), which keeps a per-device offset.
 */
package renrevel.library.midiconnector

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.media.midi.IMidiDeviceListener
import android.media.midi.IMidiDeviceOpenCallback
import android.media.midi.IMidiDeviceServer
import android.media.midi.IMidiManager
import android.media.midi.MidiDeviceInfo
import android.media.midi.MidiDeviceStatus
import android.media.midi.MidiManager
import android.os.Binder
import android.os.Bundle
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.lang.reflect.Proxy
import java.nio.file.Files

/**
 * The system MIDI service for tests, behind a real MidiManager. Each device's input port (app to
 * device) is a file; its output port (device to app) is a FIFO that play() writes packets into.
 * As a rule it installs itself with the MIDI and Bluetooth LE features before each test, and
 * destroys the connector singletons after it.
 */
class FakeMidiService : ExternalResource() {
    private lateinit var dir: File
    /**
     * Holds USB devices only, which are returned for getDevices; Bluetooth devices are kept apart
     * and opened by address.
     */
    val devices = mutableListOf<MidiDeviceInfo>()
    private val bluetooth = HashMap<String, MidiDeviceInfo>()
    /**
     * Holds the opened streams so that their descriptors stay open while the app reads and writes
     * through them.
     */
    private val open = mutableListOf<Any>()
    /**
     * Set when MidiManager registers its listener; status() needs it.
     */
    var listener: IMidiDeviceListener? = null
    /**
     * For each device, how many bytes of its input file sent() has already returned.
     */
    private val read = HashMap<Int, Int>()

    /**
     * The open calls answer synchronously through the callback in args[2]; any other method
     * returns null.
     */
    val manager = MidiManager(proxy(IMidiManager::class.java) { name, args ->
        when (name) {
            "getDevices", "getDevicesForTransport" -> devices.toTypedArray()
            "registerListener" -> { listener = args[1] as IMidiDeviceListener; null }
            "openDevice" -> (args[2] as IMidiDeviceOpenCallback).onDeviceOpened(server(args[1] as MidiDeviceInfo), Binder())
            "openBluetoothDevice" -> (args[2] as IMidiDeviceOpenCallback).onDeviceOpened(server(bluetooth.getValue((args[1] as BluetoothDevice).address)), Binder())
            else -> null
        }
    })

    override fun before() {
        dir = Files.createTempDirectory("midi").toFile()
        val app = RuntimeEnvironment.getApplication()
        // Makes getSystemService return this manager, and turns on the MIDI and Bluetooth LE
        // features.
        shadowOf(app).setSystemService(Context.MIDI_SERVICE, manager)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app.packageManager).setSystemFeature("android.software.midi", true)
    }

    override fun after() {
        MidiConnector.instance?.destroy()
        MidiConnectorProxy.instance = null
        // Deletes the files and FIFOs of every device.
        dir.deleteRecursively()
    }

    fun usb(id: Int, name: String) = info(MidiDeviceInfo.TYPE_USB, id, Bundle().apply { putString("name", name) }).also { devices += it }

    fun ble(id: Int, device: BluetoothDevice, name: String) {
        bluetooth[device.address] = info(MidiDeviceInfo.TYPE_BLUETOOTH, id, Bundle().apply {
            putString("name", name)
            putParcelable("bluetooth_device", device)
        })
    }

    fun bluetoothInfo(address: String) = bluetooth.getValue(address)

    /**
     * Reports the input port as open and one output port as open, delivered through the registered
     * listener.
     */
    fun status(info: MidiDeviceInfo) = listener!!.onDeviceStatusChanged(MidiDeviceStatus(info, booleanArrayOf(true), intArrayOf(1)))

    /** The device sends one message to the app, as a packet: type 1 (data), the message, an 8-byte timestamp. */
    fun play(id: Int, vararg message: Int) {
        // On Linux, opening a FIFO read-write does not wait for a reader. For play(1, 0x90, 60,
        // 100), the packet is 12 bytes: the type 1, the three message bytes and 8 zero bytes.
        RandomAccessFile(File(dir, "out$id"), "rw").use { out ->
            out.write(byteArrayOf(1) + ByteArray(message.size) { message[it].toByte() } + ByteArray(8))
        }
    }

    /** What the app wrote to the device's input port since the last call: one packet (type 1, data, timestamp), data only. */
    fun sent(id: Int): List<Int> {
        val bytes = File(dir, "in$id").readBytes()
        // Assumes a single packet since the last call: from 12 new bytes it drops the type byte
        // and the 8-byte timestamp, and returns [0x90, 60, 100] as unsigned ints.
        val packet = bytes.copyOfRange(read[id] ?: 0, bytes.size)
        read[id] = bytes.size
        return if (packet.isEmpty()) emptyList() else packet.copyOfRange(1, packet.size - 8).map { it.toInt() and 0xFF }
    }

    /**
     * Each device gets one input and one output port.
     */
    private fun info(type: Int, id: Int, properties: Bundle) =
        MidiDeviceInfo(type, id, 1, 1, arrayOf("in"), arrayOf("out"), properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN)

    private fun server(info: MidiDeviceInfo): IMidiDeviceServer {
        // Makes the output file a FIFO before its port is opened; this needs the host's mkfifo.
        ProcessBuilder("mkfifo", File(dir, "out${info.id}").path).start().waitFor()
        return proxy(IMidiDeviceServer::class.java) { name, _ ->
            when (name) {
                "openInputPort" -> FileOutputStream(File(dir, "in${info.id}")).also { open += it }.fd
                "openOutputPort" -> RandomAccessFile(File(dir, "out${info.id}"), "rw").also { open += it }.fd
                "getDeviceInfo" -> info
                else -> null
            }
        }
    }

    /**
     * asBinder gets a new Binder, a null args array becomes an empty one, and a Unit returned by a
     * lambda becomes null, which void methods need.
     */
    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name == "asBinder") Binder() else answer(method.name, args ?: arrayOf()).takeIf { it != Unit }
        })
}
