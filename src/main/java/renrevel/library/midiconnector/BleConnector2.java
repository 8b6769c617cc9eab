/*
 * Fits the shared MidiConnector hub to the BleScanner interface, so connect, list and disconnect
 * calls work on the hub's connections map rather than on state of their own. connect closes and
 * removes every other Ble-type entry in that map. It then posts work to the hub's main handler
 * that either asks the hub to open the address or re-enables the entry already there. connections
 * and devices read the same map, and devices also merges the scanner's devicesByAddress and
 * deviceNames. The disconnect calls go straight to the hub.
 */
package renrevel.library.midiconnector;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class BleConnector2 extends BleScanner {
    /**
     * Supplies the connections map, main handler, logger, listener and connect/disconnect calls
     * used by every override below; it is assigned once, in the constructor.
     */
    public final MidiConnector hub;
    
    public BleConnector2(MidiConnector hub_, Context context) {
        super(context);
        hub = hub_;
    }
    
    @Override
    public void connect(String address) {
        // Becomes true only when at least one other BLE entry was closed; it then selects a 1500
        // ms delay for the posted step instead of 0.
        boolean shouldDelay = false;
        if (hub.logger != null) {
            hub.logger.onLog("BleConnector::disconnectAllExcept(" + address + ")");
        }
        if (hub.logger != null) {
            hub.logger.onLog("MidiConnector2::disconnectAllExcept(" + address + ")");
        }
        
        // Drop every other BLE connection; if any was dropped, connect only after a delay.
        for (MidiDeviceBundle conn : hub.connections.values()) {
            // Non-BLE entries and the requested address itself are skipped, so connecting to a
            // device that is already open keeps that connection.
            if (conn.connectType != EConnectType.Ble || address.equals(conn.deviceAddress)) {
                continue;
            }

            shouldDelay = true;
            // The entry is flagged disabled before it is closed, so code that checks the flag,
            // such as connections(), no longer counts it.
            conn.disabled = true;
            conn.close();

            // Each closed device is reported to the hub's listener before its entry leaves the
            // map.
            hub.connectionListener.onDisconnected(
                    EConnectType.Ble,
                    conn.deviceAddress,
                    false
            );
            hub.connections.remove(conn.deviceAddress);
        }

        // Even with a 0 ms delay the lambda runs later on the hub's main handler, never inside
        // this call, so callers cannot rely on the connection existing when connect returns.
        hub.mainHandler.postDelayed(() -> {
            if (hub.logger != null) {
                hub.logger.onLog("BleConnector::connect(" + address + ")");
            }

            // For an unknown address the hub opens a new connection, and the light setup below is
            // skipped on this call.
            if (!hub.connections.containsKey(address)) {
                hub.connectBle(address);
                return;
            }

            // For a known address, such as the one the loop above kept, the existing entry is
            // re-enabled instead of being reconnected.
            MidiDeviceBundle conn = hub.connections.get(address);
            if (conn != null) {
                if (conn.deviceName != null) {
                    // Either spelling in the device name marks lights as supported; the flag is
                    // only set to true here.
                    if (conn.deviceName.contains("PopuPiano") || conn.deviceName.contains("Popupiano")) {
                        conn.lightSupported = true;
                    }
                }
                // Lights are on if the hub enables them globally or the device supports them; for
                // example, with the hub setting off and a supported device, the result is true.
                conn.setLightEnabled(hub.lightsEnabled || conn.lightSupported);
                // Cleared last, so connections() reports this address again.
                conn.disabled = false;
            }
        }, shouldDelay ? 1500L : 0L);
    }
    
    /**
     * A device that the system MIDI service already lists at start-up: it is recorded as found and
     * opened through the hub.
     */
    public void openBluetoothDevice(BluetoothDevice device, String name) {
        // The device is passed to the scanner's found-device handling before the hub opens it by
        // address.
        onDeviceFound(device, name);
        hub.connectBle(device.getAddress());
    }

    @Override
    public Set connections() {
        // Collects the addresses of hub entries that are not flagged disabled; entries of every
        // connect type are included, not only BLE.
        Set result = new HashSet();
        for (MidiDeviceBundle conn : hub.connections.values()) {
            if (!conn.disabled) {
                result.add(conn.deviceAddress);
            }
        }
        return result;
    }
    
    @Override
    public Map devices() {
        Map<String , String> result = new HashMap();
        // Hub entries go in first, so for a shared address their names take priority over names
        // the scanner recorded.
        for (MidiDeviceBundle conn : this.hub.connections.values()) {
            result.put(conn.deviceAddress, conn.deviceName);
        }
        for (BluetoothDevice device : devicesByAddress.values()) {
            // Scanner devices without a hub entry are added with the name stored in deviceNames,
            // which is null if no name was stored for that address.
            if (!result.containsKey(device.getAddress())) {
                result.put(device.getAddress(), deviceNames.get(device.getAddress()));
            }
        }
        return result;
    }
    
    @Override
    public void disconnect(String address) {
        if (hub.logger != null) {
            hub.logger.onLog("BleConnector::disconnect(" + address + ")");
        }
        // Only logs here; all closing and listener work is left to the hub.
        hub.disconnectDevice(address);
    }
    
    @Override
    public void disconnectAll() {
        if (hub.logger != null) {
            hub.logger.onLog("BleConnector::disconnectAll");
        }
        hub.disconnectAll();
    }
}
