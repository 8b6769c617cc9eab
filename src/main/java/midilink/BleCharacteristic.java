/*
 * Wraps one GATT connection and one characteristic, and records the device address when it is
 * built. Each byte array goes out as one write without a response.
 */
package midilink;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

/**
 * The BLE-MIDI output characteristic of one connected device: each write goes to the device as one
 * packet, without a response.
 */
public final class BleCharacteristic {
    public final String deviceAddress;
    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;

    public BleCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.deviceAddress = gatt.getDevice().getAddress();
        this.gatt = gatt;
        this.characteristic = characteristic;
    }

    public void write(byte[] data) {
        // A SecurityException from either path is caught and dropped, so write never throws it to
        // the caller.
        try {
            // From API 33, writeCharacteristic takes the value and write type directly. Older
            // levels first set both on the characteristic object and then write it.
            if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                characteristic.setValue(data);
                gatt.writeCharacteristic(characteristic);
            }
        } catch (SecurityException ignored) {
        }
    }
}
