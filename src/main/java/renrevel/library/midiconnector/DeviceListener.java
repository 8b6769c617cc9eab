/*
 * Handles Android MIDI device callbacks for one MidiConnector and keeps no state of its own: the
 * last USB name and time, the connection map, the logger, the listener and the handler all live on
 * the connector. Added USB devices are opened on the connector's main handler and passed to
 * connectDevice, with a quick repeat of the same name skipped; added Bluetooth devices are only
 * logged. Removal and status changes look up a MidiDeviceBundle by a key built from the Bluetooth
 * address or the USB id or name. A removal drops and reports that bundle, and a status change sets
 * its lights and may start its handshake.
 */
package renrevel.library.midiconnector;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class DeviceListener extends MidiManager.DeviceCallback {
    public final MidiConnector connector;

    @Override
    public void onDeviceAdded(MidiDeviceInfo info) {
        // MidiDeviceInfo type 3 is TYPE_BLUETOOTH and 1 is TYPE_USB; an added Bluetooth device is
        // only logged, and any other type is ignored.
        if (info.getType() == 3) {
            LogForwarder logging = connector.logger;
            if (logging != null) {
                logging.onLog("MidiConnector2::onDeviceAdded bluetooth:" + info.getProperties().getString("name"));
            } else {
                Log.d("MidiConnector", "onDeviceAdded bluetooth:" + info.getProperties().getString("name"));
            }
        } else if (info.getType() == 1) {
            Long now;
            String name = info.getProperties().getString("name");
            now = System.currentTimeMillis();
            // the same USB device reported again within 100 ms is ignored
            if (!(!name.equals(connector.lastUsbDeviceName) || now < connector.addDeviceTime ? false : now < connector.addDeviceTime + 100L)) {
                connector.addDeviceTime = now;
                connector.lastUsbDeviceName = name;
                LogForwarder logging = connector.logger;
                if (logging != null) {
                    logging.onLog("MidiConnector2::onDeviceAdded usb:" + name);
                } else {
                    Log.d("MidiConnector", "onDeviceAdded usb:" + name);
                }
                // Posting with a 0 ms delay runs the open after this callback returns, on the
                // connector's main handler; an exception from openDevice ends the task with only
                // the log line above.
                connector.mainHandler.postDelayed(() -> {
                    LogForwarder logging2 = connector.logger;
                    if (logging2 != null) {
                        logging2.onLog("MidiConnector2::onDeviceAdded openDevice: " + info);
                    }
                    try {
                        // The opened device goes to connectDevice, and that callback runs on a
                        // handler bound to the main looper.
                        connector.midiManager.openDevice(info, device -> connector.connectDevice(device), new Handler(Looper.getMainLooper()));
                    } catch (Exception ignored) {
                    }
                }, 0L);
            } else {
                LogForwarder logging = connector.logger;
                if (logging != null) {
                    logging.onLog("MidiConnector2::onDeviceAdded repeated usb:" + name);
                } else {
                    Log.d("MidiConnector", "onDeviceAdded repeated usb:" + name);
                }
            }
        }
    }

    @Override
    public void onDeviceRemoved(MidiDeviceInfo info) {
        // Builds the same keys as onDeviceStatusChanged: the Bluetooth address, "USB" plus the
        // device id (id 1002 gives USB1002), or "USB:" plus the name when no UsbDevice is
        // attached; other types return before any lookup.
        String id;
        EConnectType type = EConnectType.None;
        if (info.getType() == 3) {
            type = EConnectType.Ble;
            id = ((BluetoothDevice)info.getProperties().getParcelable("bluetooth_device")).getAddress();
        } else if (info.getType() == 1) {
            type = EConnectType.Usb;
            UsbDevice device = (UsbDevice)info.getProperties().getParcelable("usb_device");
            if (device != null) {
                id = "USB" + device.getDeviceId();
            } else {
                id = "USB:" + info.getProperties().getString("name");
            }
        } else return;

        MidiDeviceBundle result = connector.connections.get(id);
        if (result != null) {
            boolean isOpened = result.isConnected();
            LogForwarder logging = connector.logger;
            if (logging != null) {
                logging.onLog("MidiConnector2::onDeviceRemoved:" + id + ", isOpened=" + isOpened);
            } else {
                Log.d("MidiConnector", "onDeviceRemoved:" + id + ", isOpened=" + isOpened);
            }
            result.setLightEnabled(connector.lightsEnabled);
            connector.connections.remove(id);
            // A known device is reported with the bundle's own connectType and deviceAddress; an
            // unknown one is reported with the type and key derived above.
            ConnectCallbackForwarder listener = connector.connectionListener;
            if (listener != null) {
                listener.onDisconnected(result.connectType, result.deviceAddress, false);
            }
            // A BLE rescan follows one second later for any removed known device, USB ones
            // included.
            connector.mainHandler.postDelayed(() -> rescan(), 1000);
        } else {
            ConnectCallbackForwarder listener = connector.connectionListener;
            if (listener != null) {
                listener.onDisconnected(type, id, false);
            }
            LogForwarder logging = connector.logger;
            if (logging != null) {
                logging.onLog("MidiConnector2::onDeviceRemoved:" + id);
            } else {
                Log.d("MidiConnector", "onDeviceRemoved:" + id);
            }
        }
    }

    @Override
    public void onDeviceStatusChanged(MidiDeviceStatus status) {
        String key;
        MidiDeviceInfo info = status.getDeviceInfo();
        Log.i("MidiConnector2", "onDeviceStatusChanged:" + info.getType());
        if (info.getType() == 3) {
            BluetoothDevice device = (BluetoothDevice)info.getProperties().getParcelable("bluetooth_device");
            key = device.getAddress();
            MidiDeviceBundle bundle = connector.connections.get(key);
            Log.i("MidiConnector2", "onDeviceStatusChanged: uniqueId" + key + " bundle:" + bundle);
            if (bundle != null) {
                // Only the Bluetooth branch picks lights by name: with a deviceName, lights are on
                // when connector.lightsEnabled is set or the name contains any listed substring;
                // without a name, the connector setting is used.
                if (bundle.deviceName != null)
                    bundle.setLightEnabled(!connector.lightsEnabled && !bundle.deviceName.contains("PopuPiano") && !bundle.deviceName.contains("Popupiano") && !bundle.deviceName.contains("") && !bundle.deviceName.contains("") ? false : true);
                else
                    bundle.setLightEnabled(connector.lightsEnabled);

                // Port 0 is checked on each side: whether input port 0 is open and how many
                // connections hold output port 0.
                boolean inputOpened = status.isInputPortOpen(0);
                int outputCount = status.getOutputPortOpenCount(0);
                bundle.disabled = false;
                Log.i("MidiConnector2", "onDeviceStatusChanged bundle:" + bundle.deviceName + " inputPortOpen:" + inputOpened + " lightsEnabled:" + connector.lightsEnabled);
                // With the input open and lights on, only a log line is written; with the input
                // open and lights off, canSend is cleared first; with the input closed, nothing
                // changes here.
                if (!inputOpened || !connector.lightsEnabled) {
                    if (inputOpened) {
                        bundle.canSend = false;
                        LogForwarder handshakeLog = connector.logger;
                        if (handshakeLog != null) handshakeLog.onLog("MidiConnector2::onDeviceStatusChanged2, handshake!");
                    }
                } else {
                    LogForwarder handshakeLog = connector.logger;
                    if (handshakeLog != null) handshakeLog.onLog("MidiConnector2::onDeviceStatusChanged1, handshake!");
                }
                // A Bluetooth handshake needs both the input port open and at least one open
                // output connection, so an open input with a count of 0 starts nothing.
                if (inputOpened && outputCount > 0) {
                    bundle.startHandshake();
                }
            }
            LogForwarder statusLog = connector.logger;
            if (statusLog != null)
                statusLog.onLog("MidiConnector2::onDeviceStatusChanged:" + key + ", status=" + status.toString());
            else
                Log.d("MidiConnector", "onDeviceStatusChanged:" + key + "， status=" + status.toString());
        } else if (info.getType() == 1) {
            UsbDevice usbDevice = ((UsbDevice)info.getProperties().getParcelable("usb_device"));
            if (usbDevice != null)
                key = "USB" + usbDevice.getDeviceId();
            else
                key = "USB:" + info.getProperties().getString("name");

            LogForwarder statusLog = connector.logger;
            if (statusLog != null)
                statusLog.onLog("MidiConnector2::onDeviceStatusChanged:" + key + ", status=" + status.toString());
            else
                Log.d("MidiConnector", "onDeviceStatusChanged:" + key + ", status=" + status.toString());

            // Unlike the Bluetooth branch, USB logs the status before the lookup and sets lights
            // straight from the connector, with no name check.
            MidiDeviceBundle bundle = connector.connections.get(key);
            if (bundle != null) {
                bundle.setLightEnabled(connector.lightsEnabled);
                boolean inputOpened = status.isInputPortOpen(0);
                bundle.disabled = false;
                // Returns when input port 0 is closed; otherwise canSend is cleared only when
                // lights are off, and the handshake starts without checking output counts.
                if (!inputOpened || !connector.lightsEnabled) {
                    if (!inputOpened) return;
                    bundle.canSend = false;
                    LogForwarder handshakeLog = connector.logger;
                    if (handshakeLog != null)
                        handshakeLog.onLog("MidiConnector2::onDeviceStatusChanged, handshake!");
                } else {
                    LogForwarder handshakeLog = connector.logger;
                    if (handshakeLog != null)
                        handshakeLog.onLog("MidiConnector2::onDeviceStatusChanged, handshake!");
                }
                bundle.startHandshake();
            }
        }
    }

    // Restarts the BLE scan if it is enabled and its context is still alive.
    public final void rescan() {
        // Called from onDeviceRemoved one second after a known device leaves the map.
        if (connector.ble != null && !connector.ble.disabled && 
            connector.ble.activityRef != null && connector.ble.activityRef.get() != null) {
            connector.ble.startScan(connector.ble.activityRef.get());
        }
    }

    /**
     * All state this listener reads and changes belongs to owner.
     */
    public DeviceListener(MidiConnector owner) {
        this.connector = owner;
    }
}
