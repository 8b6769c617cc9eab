/*
 * Turns Bluetooth adapter and location-provider broadcasts into calls on the owning
 * BleMidiConnector. When the adapter reaches STATE_ON, or location becomes enabled, it calls
 * resumeSetup. Any other adapter state stops scanning, disconnects all devices, empties deviceMap
 * and refreshes the scanner. Location turning off only stops scanning and refreshes.
 */
package renrevel.library.midiconnector

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager

internal class BluetoothStateReceiver(private val scanner: BleMidiConnector) : BroadcastReceiver() {
    /**
     * Starts false, so the first broadcast that finds location enabled counts as a change and
     * resumes setup.
     */
    private var locationEnabled = false
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) {return}
        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // A missing extra yields ERROR, and that goes to the teardown branch, as
                // TURNING_ON and TURNING_OFF do.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                if (state == BluetoothAdapter.STATE_ON) {
                    scanner.resumeSetup()
                } else {
                    scanner.stopScan()
                    scanner.disconnectAllDevices(false)
                    scanner.deviceMap.clear()
                    // Shadows the connector with its scanner; if there is none, onReceive returns
                    // before refreshing.
                    val scanner = scanner.scanner ?: return
                    scanner.refreshState()
                }
            }
            LocationManager.PROVIDERS_CHANGED_ACTION -> {
                val locationEnabled = BleScanner.isLocationEnabled(context)
                // Only a change of the enabled flag acts, so repeated broadcasts with the same
                // result do nothing.
                if (locationEnabled != this.locationEnabled) {
                    this.locationEnabled = locationEnabled
                    if (this.locationEnabled) {
                        scanner.resumeSetup()
                    } else {
                        scanner.stopScan()
                        val scanner = scanner.scanner ?: return
                        scanner.refreshState()
                    }
                }
            }
        }
    }
}
