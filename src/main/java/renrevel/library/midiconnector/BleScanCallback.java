/*
 * Receives BLE scan results for a BleScanner and passes each LE or dual-mode device to its
 * onDeviceFound with the device's name. If reading the type or name throws SecurityException, the
 * device is passed with the fixed name "MIDI-BTLE" instead.
 */
package renrevel.library.midiconnector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

public final class BleScanCallback extends ScanCallback {
    public final BleScanner connector;

    public BleScanCallback(BleScanner owner) {
        connector = owner;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        // Only results reported with CALLBACK_TYPE_ALL_MATCHES are handled; first-match and
        // match-lost callbacks are ignored.
        if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
            BluetoothDevice device = result.getDevice();

            try {
                final int type = device.getType();
                // Classic-only and unknown-type devices stop here, so BleScanner never sees them.
                if (type != BluetoothDevice.DEVICE_TYPE_LE && type != BluetoothDevice.DEVICE_TYPE_DUAL) {
                    return;
                }
                connector.onDeviceFound(device, device.getName());
            }
            catch (SecurityException ignored) {
                connector.onDeviceFound(device, "MIDI-BTLE");
            }
            catch (Throwable t) {
                throw t;
            }
        }
    }
}
