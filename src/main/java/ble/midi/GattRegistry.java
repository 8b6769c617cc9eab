/*
 * A device's link moves through three steps. connect opens GATT with this object as the callback
 * and stores the handle by address. onConnectionStateChange then starts service discovery.
 * onServicesDiscovered then picks the MIDI characteristics, subscribes to input and keeps output.
 * After that, notifications arrive in onCharacteristicChanged and go to the parser kept for that
 * address. The three maps are keyed by device address and shared by the callbacks and outside
 * callers. disconnectDevice empties all three maps for an address, but only a drop reported by the
 * stack also tells connectListener.
 */
package ble.midi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import midilink.BleCharacteristic;
import midilink.MidiSender;
import renrevel.library.midiconnector.ConnectionHolder;
import renrevel.library.midiconnector.R;
import renrevel.library.midiconnector.SessionHolder;

/**
 * The GATT links of the BLE-MIDI central, one per device address. Once a device's services are
 * found, its input characteristic is subscribed and parsed, its output characteristic is kept for
 * writing, and scanListener hears that the device is attached. A lost link goes to connectListener.
 */
public final class GattRegistry extends BluetoothGattCallback {
    /**
     * This is the descriptor a client writes to ask the device to send notifications for a
     * characteristic.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public ConnectionHolder scanListener;
    public SessionHolder connectListener;
    /**
     * The handle is stored from the moment connect is called, so disconnectDevice can close a link
     * that is still connecting.
     */
    public final Map<String, BluetoothGatt> gattsByAddress = new ConcurrentHashMap<>();
    /**
     * An address appears here only if an output characteristic was found, and its list always
     * holds exactly one element.
     */
    public final Map<String, List<BleCharacteristic>> characteristicsByAddress = new ConcurrentHashMap<>();
    /**
     * An address appears here only if an input characteristic was found, and notifications for any
     * other address are ignored.
     */
    public final Map<String, app.midi.dispatch.MidiConnector> parsersByAddress = new ConcurrentHashMap<>();
    private final Context context;

    public GattRegistry(Context context) {
        this.context = context;
    }

    public void connect(BluetoothDevice device) {
        // autoConnect false makes a direct connection attempt. The result arrives later in
        // onConnectionStateChange.
        gattsByAddress.put(device.getAddress(), device.connectGatt(context, false, this));
    }

    /**
     * Removes the address from all three maps before closing, and does nothing harmful for an
     * unknown address. It does not notify connectListener, so callers that drop links this way
     * report the drop themselves.
     */
    public void disconnectDevice(String address) {
        characteristicsByAddress.remove(address);
        parsersByAddress.remove(address);
        BluetoothGatt gatt = gattsByAddress.remove(address);
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException ignored) {
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String address = gatt.getDevice().getAddress();
        try {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // This only starts discovery, and the outcome comes back in onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // This path is also taken when discovery fails, so a device that is not MIDI is
                // closed and reported as detached.
                disconnectDevice(address);
                if (connectListener != null) connectListener.onDeviceDetached(address);
            }
        } catch (SecurityException ignored) {
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        String address = gatt.getDevice().getAddress();
        // Both lookups run before the status check, and a failed discovery usually yields no
        // services, so both stay null.
        BluetoothGattCharacteristic input = find(gatt, R.array.uuidListForInputCharacteristic);
        BluetoothGattCharacteristic output = find(gatt, R.array.uuidListForOutputCharacteristic);
        // One characteristic is enough to keep the link. An output-only device attaches with a
        // null parser, and an input-only device has no entry in characteristicsByAddress.
        if (status != BluetoothGatt.GATT_SUCCESS || input == null && output == null) {
            // Not a MIDI device: the link is dropped as if the device had gone.
            onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        app.midi.dispatch.MidiConnector parser = null;
        try {
            if (input != null) {
                parser = new app.midi.dispatch.MidiConnector(new MidiSender(address));
                // The parser is registered before notifications are enabled, so the first packet
                // already finds it.
                parsersByAddress.put(address, parser);
                // This call only turns on local delivery of notifications. The descriptor write
                // below asks the device itself to start sending.
                gatt.setCharacteristicNotification(input, true);
                BluetoothGattDescriptor config = input.getDescriptor(CLIENT_CONFIG);
                if (config != null) {
                    config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(config);
                }
            }
        } catch (SecurityException ignored) {
        }
        // A SecurityException above skips the rest of the subscription, but storing the output and
        // reporting the attach still happen.
        if (output != null) {
            characteristicsByAddress.put(address, Collections.singletonList(new BleCharacteristic(gatt, output)));
        }
        // The parser passed here is null when the device has no input characteristic.
        if (scanListener != null) scanListener.onDeviceAttached(address, parser);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Below API 33 this is the only notification callback.
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Packets that arrive after disconnectDevice find no parser and are dropped.
        app.midi.dispatch.MidiConnector parser = parsersByAddress.get(gatt.getDevice().getAddress());
        if (parser != null) parser.parse(value);
    }

    /** The first characteristic of a MIDI service (R.array.uuidListForService) whose UUID is listed in the given array. */
    private BluetoothGattCharacteristic find(BluetoothGatt gatt, int uuidList) {
        // Both resource arrays are read on every call. UUID.toString gives lowercase hex, so the
        // listed UUIDs must be lowercase to match.
        List<String> services = Arrays.asList(context.getResources().getStringArray(R.array.uuidListForService));
        List<String> characteristics = Arrays.asList(context.getResources().getStringArray(uuidList));
        // Services and characteristics are searched in the order the stack lists them, and the
        // first match wins.
        for (BluetoothGattService service : gatt.getServices()) {
            if (!services.contains(service.getUuid().toString())) continue;
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristics.contains(characteristic.getUuid().toString())) return characteristic;
            }
        }
        return null;
    }
}
