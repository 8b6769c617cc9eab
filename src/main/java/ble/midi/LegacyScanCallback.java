/*
 * Receives results from the older BluetoothAdapter LE scan and forwards each LE or dual-mode
 * device to the scanner's device discoverer as an address and a name.
 */
package ble.midi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import renrevel.library.midiconnector.DeviceDiscoverer;

public final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
    public final MidiConnector scanner;

    public LegacyScanCallback(MidiConnector scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // Classic-only and unknown device types fall through the switch with no action; nothing
        // filters duplicates here, so a device seen again is reported again.
        switch (device.getType()) {
            case BluetoothDevice.DEVICE_TYPE_LE:
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                DeviceDiscoverer deviceDiscoverer = this.scanner.deviceDiscoverer;
                if (deviceDiscoverer != null) {
                    deviceDiscoverer.onDeviceDiscovered(device.getAddress(), device.getName());
                }
        }
    }
}
