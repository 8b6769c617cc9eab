/*
 * Receives results from the android.bluetooth.le scan API and passes LE and dual-mode devices to
 * the scanner's device discoverer as an address and a name. It applies the same type filter as the
 * legacy callback.
 */
package ble.midi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import renrevel.library.midiconnector.DeviceDiscoverer;

public final class ScanResultCallback extends ScanCallback {
    public final MidiConnector scanner;

    public ScanResultCallback(MidiConnector scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void onScanResult(final int callbackType, final ScanResult result) {
        super.onScanResult(callbackType, result);
        // 1: every matching advertisement is reported
        if (callbackType == 1) {
            // Any other callback type is dropped, for example first-match or match-lost reports.
            final BluetoothDevice device = result.getDevice();
            // Classic and unknown types are ignored; each matching advertisement is forwarded, so
            // one address can reach the discoverer many times.
            switch (device.getType()) {
                case BluetoothDevice.DEVICE_TYPE_LE:
                case BluetoothDevice.DEVICE_TYPE_DUAL:
                    final DeviceDiscoverer deviceDiscoverer = this.scanner.deviceDiscoverer;
                    if (deviceDiscoverer != null) {
                        deviceDiscoverer.onDeviceDiscovered(device.getAddress(), device.getName());
                    }
            }
        }
    }
}
