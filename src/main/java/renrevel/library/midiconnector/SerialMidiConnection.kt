/*
 * Runs MIDI over a serial device through the native bridge. connect bumps a generation counter,
 * opens the port on the IO scope, registers a MidiDeviceBundle with the owner and then reads in a
 * loop. The loop feeds bytes to a MessageBuffer, whose whole messages are traced and dispatched as
 * USB messages. teardown bumps the generation again, clears the descriptor and cancels the read
 * job, so an open or read loop left from an older attempt sees the mismatch and backs off. fd,
 * connecting and generation are shared between caller threads and the IO coroutine under lock.
 */
package renrevel.library.midiconnector

import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SerialMidiConnection @JvmOverloads internal constructor(
    private val listener: ManagerHolder,
    private val nativeBridge: ConnectorMarker = MidiSingleton.INSTANCE,
    private val callbackDispatcher: (() -> Unit) -> Unit = MainThreadRunner::runOnMainThread,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val traceLogger: (String) -> Unit = SerialTraceLogger
) : ISerial, MidiConnection {
    @JvmField internal val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val lock = Any()
    private val sequence = AtomicLong()
    /**
     * -1 means closed; connected and send read it without the lock, so it is volatile.
     */
    @Volatile private var fd = -1
    @Volatile private var connecting = false
    private var readJob: Job? = null
    private var lastErrorMsg: String? = null
    /**
     * Defaults, which configure changes only while the link is neither connected nor connecting.
     */
    private var path = "/dev/ttyS3"
    private var baudRate = 57600
    /**
     * Bumped under lock by each connect and teardown; a coroutine whose captured value no longer
     * matches belongs to an abandoned attempt.
     */
    private var generation = 0
    private val messageBuffer = MessageBuffer { bytes ->
        val device = uniqueId()
        val connectionId = bytes.size
        val traceSeq = sequence.incrementAndGet()
        val hex = bytes.joinToString(" ") { byte -> HexByteFormatter(byte) }
        // A throwing logger is swallowed, so tracing cannot stop delivery.
        runCatching {
            traceLogger(
                buildString(160 + hex.length) {
                    append("SerialMidi RX #")
                    append(traceSeq)
                    append(" transport=serial path=")
                    append(path)
                    append(" source=MidiStreamParser len=")
                    append(bytes.size)
                    append(" data=")
                    append(hex)
                    append(" result=")
                    append(connectionId)
                }
            )
        }
        // Delivery goes through callbackDispatcher, which is MainThreadRunner::runOnMainThread by
        // default.
        callbackDispatcher {
            // Builds a new handler for each message, tagged Usb and keyed by the serial uniqueId.
            val handler = DeviceMessageHandler(listener.owner, EConnectType.Usb, device)
            handler.receiveMessage(bytes)
        }
    }

    override fun available(): Boolean {
        val file = File(path)
        return file.exists() && file.canRead() && file.canWrite()
    }

    override fun baudRate(): Int {
        return baudRate
    }

    override fun configure(devicePath: String, baud: Int): Boolean {
        // For example, configure("/dev/ttyS1", 115200) while connected returns false and leaves
        // path and rate unchanged; a blank path or a rate of zero or less is also rejected.
        if (devicePath.isBlank() || baud <= 0) return false
        if (connected() || connecting) return false
        path = devicePath
        baudRate = baud
        lastErrorMsg = null
        return true
    }

    override fun connect() {
        val connectGeneration: Int
        synchronized(lock) {
            // Testing and setting connecting under one lock makes an overlapping connect return
            // early.
            if (connected() || connecting) return
            connecting = true
            generation += 1
            connectGeneration = generation
        }

        val remoteDevice = uniqueId()
        // onConnecting reports type None, while the later connect and disconnect events use Usb.
        callbackDispatcher {
            listener.owner.connectionListener.onConnecting(
                EConnectType.None,
                remoteDevice
            )
        }

        readJob = scope.launch {
            val opened = nativeBridge.serialOpen(path, baudRate)
            // A teardown while the port was opening wins: the descriptor is closed again.
            val current = synchronized(lock) {
                if (generation == connectGeneration) {
                    connecting = false
                    if (opened >= 0) fd = opened
                }
                generation == connectGeneration
            }
            if (!current) {
                if (opened >= 0) nativeBridge.serialClose(opened)
                return@launch
            }
            // A failed open leaves fd at -1, keeps the message for lastError and reports a
            // disconnect.
            if (opened < 0) {
                lastErrorMsg = "serialOpen failed: $path"
                callbackDispatcher {
                    listener.owner.connectionListener.onDisconnected(EConnectType.Usb, remoteDevice, false)
                }
                return@launch
            }
            // The bundle is stored under the same uniqueId key that teardown later removes.
            callbackDispatcher {
                val bundle = MidiDeviceBundle(listener.owner, this@SerialMidiConnection, remoteDevice)
                listener.owner.connections[remoteDevice] = bundle
                listener.owner.connectionListener.onConnected(EConnectType.Usb, remoteDevice)
                bundle.startHandshake()
            }
            val buffer = ByteArray(256)
            while (isActive) {
                // A negative count ends the loop; a count of zero feeds nothing and delivers no
                // messages.
                val count = nativeBridge.serialRead(opened, buffer, buffer.size)
                if (count < 0) {
                    // The port is gone. Only this connection's own loop tears it down.
                    if (synchronized(lock) { generation == connectGeneration }) teardown(true)
                    break
                }
                messageBuffer.feed(buffer, count)
            }
        }
    }

    override fun getConnectType(): EConnectType {
        return EConnectType.Usb
    }

    override fun send(data: ByteArray): Boolean {
        // Reads fd once, so a concurrent teardown cannot change it between check and write; a
        // short write counts as failure.
        val current = fd
        return current >= 0 && nativeBridge.serialWrite(current, data, data.size) == data.size
    }

    /**
     * Called when the bundle of this link closes.
     */
    override fun close() {
        // No disconnect notice is sent, so the owner's bundle is not removed and closed a second
        // time from here.
        teardown(false)
    }

    override fun connected(): Boolean {
        return fd >= 0
    }

    override fun disconnect() {
        teardown(true)
    }

    override fun lastError(): String? {
        return lastErrorMsg
    }

    override fun name(): String {
        return "Serial MIDI"
    }

    override fun path(): String {
        return path
    }

    override fun uniqueId(): String {
        return "serial:$path"
    }

    fun teardown(notifyDisconnect: Boolean) {
        val remoteDevice = uniqueId()
        var localFd = -1
        var capturedReadJob: Job? = null
        synchronized(lock) {
            // The bump invalidates any open still in progress and any running read loop.
            generation += 1
            localFd = fd
            fd = -1
            connecting = false
            // Drops partial bytes, so leftovers from this session never prefix the next session's
            // messages.
            messageBuffer.messages.clear()
            messageBuffer.pending.clear()
            capturedReadJob = readJob
            readJob = null
        }
        capturedReadJob?.cancel()
        // Nothing was open (never connected, still opening, or already torn down), so there is no
        // close and no event.
        if (localFd < 0) {
            return
        }
        nativeBridge.serialClose(localFd)
        if (notifyDisconnect) {
            callbackDispatcher {
                // The bundle is marked disabled before closing; if its close calls back into
                // close(), fd is already -1 and that teardown returns early.
                listener.owner.connections.remove(remoteDevice)?.also { connection ->
                    connection.disabled = true
                    connection.close()
                }
                listener.owner.connectionListener.onDisconnected(EConnectType.Usb, remoteDevice, false)
            }
        }
    }
}
