/*
 * Reports Bluetooth MIDI devices that the system MIDI service already lists to the owner's device
 * discoverer, just as a scan would report them. run asks MidiManager for its devices, keeps the
 * Bluetooth ones, reads each one's BluetoothDevice from its properties and passes the address and
 * name to owner.deviceDiscoverer. Each null met on the way is logged under the MidiConnector tag
 * and skipped. run reads owner.context, so the owner must hold a context before the task runs.
 */
package ble.midi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.util.Log;

import renrevel.library.midiconnector.DeviceDiscoverer;

public final class ConnectedDevicesTask implements Runnable {
    public final MidiConnector owner;

    public ConnectedDevicesTask(MidiConnector owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        Log.d("MidiConnector", "getConnectedDevices::run");
        // When the MIDI service is unavailable this is null and nothing is reported.
        final MidiManager midiManager = (MidiManager) this.owner.context.getSystemService(Context.MIDI_SERVICE);
        if (midiManager != null) {
            final MidiDeviceInfo[] midiDevices = midiManager.getDevices();
            if (midiDevices != null) {
                for (final MidiDeviceInfo midiDeviceInfo : midiDevices) {
                    if (midiDeviceInfo != null) {
                        // Only Bluetooth MIDI devices go on; USB and virtual devices are skipped
                        // without any log line.
                        if (midiDeviceInfo.getType() == MidiDeviceInfo.TYPE_BLUETOOTH) {
                            final BluetoothDevice bluetoothDevice = (BluetoothDevice) midiDeviceInfo.getProperties().getParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
                            if (bluetoothDevice != null) {
                                // Kept only when getName throws; a null returned by getName is
                                // passed on as it is.
                                String name = "BLE-MIDI";
                                try {
                                    name = bluetoothDevice.getName();
                                } catch (SecurityException ex) {
                                    // without the permission the default name is used
                                }
                                // The discoverer is read again for each device; when it is null
                                // that device is dropped without a log line.
                                final DeviceDiscoverer deviceDiscoverer = this.owner.deviceDiscoverer;
                                if (deviceDiscoverer != null) {
                                    deviceDiscoverer.onDeviceDiscovered(bluetoothDevice.getAddress(), name);
                                }
                            } else {
                                Log.d("MidiConnector", "getConnectedDevices::run bluetoothDevice is null");
                            }
                        }
                    } else {
                        Log.d("MidiConnector", "getConnectedDevices::run midiDeviceInfo is null");
                    }
                }
            } else {
                Log.d("MidiConnector", "getConnectedDevices::run midiDevices is null");
            }
        } else {
            Log.d("MidiConnector", "getConnectedDevices::run midiManager is null");
        }
    }
}
