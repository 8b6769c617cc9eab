/*
 * Records the connector's callbacks as text lines so that tests can compare them in order, and
 * provides await so that events from a device's reader thread have time to arrive.
 */
package renrevel.library.midiconnector

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The connector tests' callback: it writes each event it hears into events, one line an event. */
class ConnectEvents : IExtendedConnectCallback {
    /**
     * The events list is filled only by the callbacks that append to it; authorisation, connecting
     * and sent-data callbacks add nothing.
     */
    val events = mutableListOf<String>()

    override fun onDiscoverBle(uniqueId: String, name: String) { events += "found $uniqueId $name" }
    override fun onAuthorizeResult(isSuccessful: Boolean) {}
    override fun onConnecting(type: EConnectType, uniqueId: String) {}
    override fun onConnected(type: EConnectType, uniqueId: String) { events += "connected $type $uniqueId" }
    override fun onDisconnected(type: EConnectType, uniqueId: String, willConnect: Boolean) { events += "disconnected $type $uniqueId" }
    override fun onReceiveNote(type: EConnectType, uniqueId: String, status: Int, data1: Int, data2: Int) { events += "note $type $uniqueId $status $data1 $data2" }
    override fun onSendData(type: EConnectType, sendData: ByteArray) {}
    override fun onReceiveSystemExclusive(type: EConnectType, uniqueId: String, data: ByteArray) {
        // Each byte becomes two uppercase hex digits, so 0xF0 shows as "F0" rather than as a
        // negative number.
        events += "sysex $type $uniqueId " + data.joinToString(" ") { "%02X".format(it) }
    }

    /** Runs the main looper until a device's reader thread has handed on count events in all. */
    fun await(count: Int) {
        // Up to 200 rounds of a 10 ms sleep and a looper run, about two seconds; the assertion
        // message lists the events seen.
        repeat(200) { if (events.size < count) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
        assertTrue(events.toString(), events.size >= count)
    }
}
