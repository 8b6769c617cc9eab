/*
 * Keeps one shared connector that finds MIDI devices through Android's MidiManager, opens them,
 * and stores each one as a MidiDeviceBundle in connections, keyed by device address. It then sends
 * note, control, program, light and command output to every enabled, connected bundle. getInstance
 * builds the object, and postInit runs init on the main looper one second later; init registers
 * deviceCallback, opens the devices already present and connects each through connectDevice. A
 * bundle sends either through its own MIDI ports, when midiDevice is set, or through its
 * handshakeController, and the two paths use parallel flags. handleSystemExclusive reads a
 * device's replies and sets that bundle's lightType, canSend and related fields, which
 * controlLight and sendCommand then switch on to choose the byte layout.
 */
package renrevel.library.midiconnector;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlinx.coroutines.CoroutineScopeKt;

public final class MidiConnector implements IMidiConnector {
    /**
     * Singleton set by getInstance and set back to null by destroy, but only while it still points
     * at the destroyed object.
     */
    public static MidiConnector instance;

    public final LogForwarder logger;

    public final MidiManager midiManager;
    public final ConnectCallbackForwarder connectionListener;
    public final UsbConnection usb;
    public final Boolean bleSupported;
    public BleConnector2 ble;
    public BluetoothManager bluetoothManager = null;
    /**
     * 当前已连接的设备对象。
     */
    public final ConcurrentHashMap<String, MidiDeviceBundle> connections = new ConcurrentHashMap<>();
    /**
     * Callbacks are held weakly, so a listener that nothing else references can be collected.
     * Entries are compared by identity in removeCallback, and the synchronized wrapper covers
     * single add and remove calls.
     */
    public final List<WeakReference<IConnectCallback>> connectCallbacks = Collections.synchronizedList(new ArrayList<>());
    public final SerialMidiConnection serial;
    /**
     * Global light switch. controlLight and resetLights return early when it is false, unless
     * isPopuPiano2 finds a matching device.
     */
    public boolean lightsEnabled = true;
    public boolean initialized = false;
    public boolean destroyed = false;
    public final DeviceListener deviceCallback;
    public final Handler mainHandler;
    /**
     * While true, sendNote, controlChange and programChange skip bundles that have a midiDevice.
     * isPopuPiano2 refreshes it whenever its result changes, and controlLight sets it for
     * lightType 4 and 7.
     */
    public boolean popuPianoCached = false;
    /**
     * Read by controlLight. While true, an off event for a lightSupported bundle with no other lit
     * note is dropped, and the next lightType 4 or 7 event clears the flag and first turns the
     * whole keyboard off.
     */
    public boolean lightsReset = false;
    public boolean lightsPending = false;
    /**
     * Set when a system exclusive reply reports the 24-key keyboard; the next lightType 4 or 7
     * light event clears it and relights the keyboard.
     */
    public boolean octaveChanged = false;
    /**
     * Together with addDeviceTime, remembers the last USB device opened by init, so the same name
     * reported again within 100 ms is skipped.
     */
    public String lastUsbDeviceName;
    public ILogCallback logCallback = null;
    /**
     * Wall clock time in milliseconds of the last USB open in init. It is boxed, so it is unboxed
     * for the comparisons.
     */
    public Long addDeviceTime = 0L;

    /**
     * Later calls return the existing object and ignore both arguments. Passing the application
     * context keeps a short-lived context out of the long-lived singleton. The first call also
     * schedules init through postInit, so no device is opened until about one second later.
     */
    public static MidiConnector getInstance(Context context, Boolean bleSupported) {
        if (instance == null) {
            instance = new MidiConnector(context.getApplicationContext(), bleSupported);
            instance.postInit();
        }
        return instance;
    }

    public static LogForwarder getLogger(MidiConnector connector) {
        return connector.logger;
    }

    /**
     * bleSupported must not be null, because it is unboxed in the if below. midiManager may come
     * back null; connectBle, destroy and init all check it before use.
     */
    public MidiConnector(Context context, Boolean bleSupported) {
        usb = new UsbConnection(this, 0);
        logger = new LogForwarder(this);
        connectionListener = new ConnectCallbackForwarder(this);
        deviceCallback = new DeviceListener(this);
        this.bleSupported = bleSupported;
        mainHandler = new Handler(Looper.getMainLooper());
        serial = new SerialMidiConnection(new ManagerHolder(this));

        // Without Bluetooth support, ble and bluetoothManager stay null, and ble(), connectBle,
        // canSendNote, isPopuPiano2 and init test bleSupported before touching them.
        if (bleSupported) {
            ble = new BleConnector2(this, context);
            ble.setConnectCallback(connectionListener);
            ble.setLogCallback(logger);
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        } else {
            ble = null;
        }
        midiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
    }

    /**
     * Removing first keeps a callback from being registered twice; a callback that is added again
     * moves to the end of the list.
     */
    @Override
    public final void addCallback(IConnectCallback callback) {
        removeCallback(callback);
        connectCallbacks.add(new WeakReference<>(callback));
    }

    /**
     * Opens a Bluetooth MIDI device by hardware address. The opened device arrives on the main
     * looper in connectDevice, which stores and announces it. The method returns silently when
     * Bluetooth is unsupported or no MIDI service exists, and any exception is swallowed,
     * including the one getRemoteDevice throws for a malformed address.
     */
    public final void connectBle(String address) {
        if (bleSupported && bluetoothManager != null) {
            if (midiManager == null) return;
            try {
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
                if (bluetoothDevice != null) {
                    if (logger != null) {
                        logger.onLog("MidiConnector2::openBle:" + address + ", openBluetoothDevice");
                    }
                    midiManager.openBluetoothDevice(bluetoothDevice, this::connectDevice, new Handler(Looper.getMainLooper()));
                } else {
                    if (logger != null) {
                        logger.onLog("MidiConnector2::openBle:" + address + ", bluetoothDevice is null");
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns null whenever Bluetooth support was not requested at construction.
     */
    @Override
    public final IBle ble() {
        return bleSupported ? ble : null;
    }

    /**
     * Returns false as soon as a matching name is found, either in ble.connections() or in a
     * bundle's deviceName, and true otherwise. Example: one bundle whose name contains one of the
     * checked substrings makes result true, so the method returns false; with no bundles and no
     * BLE match it returns true.
     */
    @Override
    public final boolean canSendNote() {
        boolean result = false;
        if (bleSupported && ble != null) {
            final Set<String> connected = ble.connections();
            result = connected.contains("Popupiano") || connected.contains("PopuPiano") || connected.contains("PartyKeys");
            logger.onLog("MidiConnector2::canSendNote connected=" + connected);
        }

        for (MidiDeviceBundle device : connections.values()) {
            if (device == null) continue;
            logger.onLog("MidiConnector2::canSendNote bundle.name=" + device.deviceName);
            if (device.deviceName != null && (device.deviceName.contains("PopuPiano") || device.deviceName.contains("Popupiano") || device.deviceName.contains("PartyKeys"))) {
                result = true;
                break;
            }
        }
        logger.onLog("MidiConnector2::canSendNote isPopu=" + result);
        return !result;
    }

    /**
     * USB takes priority whenever usb reports a connection. Otherwise the first BLE bundle that is
     * not disabled gives Ble, but only when bleSupported is true. A disabled BLE bundle still in
     * connections does not count.
     */
    @Override
    public final EConnectType connected() {
        if (usb != null && usb.connected()) {
            return EConnectType.Usb;
        } else {
            for (MidiDeviceBundle device : connections.values()) {
                if (device.connectType == EConnectType.Ble && !device.disabled && bleSupported) {
                    return EConnectType.Ble;
                }
            }
        }
        return EConnectType.None;
    }

    /**
     * Direct-port bundles stay silent while popuPianoCached is set, and handshake bundles stay
     * silent while their controller is active. Disabled or unconnected bundles are always skipped.
     */
    @Override
    public final void controlChange(int channel, int controller, int value) {
        for (MidiDeviceBundle device : connections.values()) {
            if (device.disabled) continue;
            if (device.isConnected()) {
                if (device.midiDevice != null) {
                    if (!device.owner.popuPianoCached) {
                        // & binds tighter than |, so the status byte is 0xB0 ORed with the low
                        // four bits of channel: channel 3 gives 0xB3, and channel 19 also gives
                        // 0xB3.
                        device.sendMessage((byte) (0xB0 | channel & 0xF), (byte) controller, (byte) value);
                    }
                } else {
                    if (!device.handshakeController.active) {
                        device.handshakeController.sendRaw(LightController.toBytes(0xB0 | channel & 0xF, controller, value));
                    }
                }
            }
        }
    }

    /**
     * Records each bundle's light state for the note and sends a light message whose layout
     * depends on lightType for direct ports, or on handshakeController.mode otherwise. The
     * isPopuPiano2 call in the guard also refreshes popuPianoCached and lightSupported as a side
     * effect.
     */
    @Override
    public final void controlLight(int on_off, int note, int color) {
        if (!lightsEnabled && !isPopuPiano2()) return;
        if (logger != null) {
            logger.onLog("MidiConnector::controlLight(status=" + on_off + ", note=" + note + ", light=" + color + ")");
        }
        Log.i("MidiConnector", "MidiConnector::controlLight( devices.size =" + connections.size() + "  status=" + on_off + ", note=" + note + ", light=" + color + ")");
        for (MidiDeviceBundle device : connections.values()) {
            boolean enable = !device.disabled && device.isConnected();
            Log.i("MidiConnector", "controlLight enable = " + enable + " device.disabled = " + device.disabled + ", device.isOpened() = " + device.isConnected());
            if (!enable) continue;
            if (device.midiDevice != null) {
                // on_note is the first other lit note, or 0 when all are off
                int on_note = 0;
                boolean all_off = true;
                // The scan stops at the first lit slot other than the current note, so all_off
                // stays true only if every other entry of noteOn is 0.
                for (int i = 0; i < 128; ++i) {
                    if (device.noteOn[i] != 0 && i != note) {
                        all_off = false;
                        on_note = i;
                        break;
                    }
                }
                // When true, the event is dropped entirely, noteOn included. This happens when the
                // bundle supports lights, nothing else is lit, this is an off event and a reset is
                // pending.
                boolean enablePopup = device.lightSupported && all_off && (on_off == 0) && device.owner.lightsReset;
                Log.i("MidiConnector", "controlLight enablePopupiano " + enablePopup + ",isPopupiano = " + device.lightSupported + ",all_off =" + all_off + ",status = " + on_off + ",_lights_reseted = " + device.owner.lightsReset);
                if (!enablePopup) {
                    if (device.owner.logger != null) {
                        device.owner.logger.onLog("MidiConnector2 controlLight status = " + on_off + ", note = " + note + ", light = " + color + ", lightEnabled = " + device.lightEnabled + ", lightType = " + device.lightType + ", name = " + device.deviceName + ", all_off = " + all_off + ", on_note = " + on_note);
                    }

                    // Notes outside 0..127 are not recorded, but they still go on to the send
                    // below.
                    if (note >= 0 && note < 128) {
                        device.noteOn[note] = on_off;
                        device.noteColors[note] = color;
                    }
                    // State is recorded before this check, so noteOn and noteColors stay current
                    // even while this bundle sends nothing.
                    if (!device.lightEnabled) {
                        Log.i("MidiConnector", "lightEnabled = " + device.lightEnabled);
                        continue;
                    }
                    switch (device.lightType) {
                        case 1:
                            // Example velocity byte: on with color 0 gives 0x10|1|(1<<2) = 0x15,
                            // on with any nonzero color gives 0x19, and off with color 0 gives
                            // 0x14.
                            device.sendMessage((byte) 0xF0, (byte) 0x03, (byte) 0x11, (byte) (0x10 | (on_off == 0 ? 0 : 1) | ((color == 0 ? 1 : 2) << 2)), (byte) note, (byte) 0xF7);
                            break;

                        case 4:
                        case 7:
                            // Any lightType 4 or 7 event sets popuPianoCached, which then mutes
                            // sendNote, controlChange and programChange on direct-port bundles. A
                            // pending reset wins over a pending octave change: both flags are
                            // cleared and the keyboard is turned off. Otherwise a pending octave
                            // change relights it.
                            device.owner.popuPianoCached = true;
                            if (device.owner.lightsReset) {
                                device.owner.lightsReset = false;
                                device.owner.octaveChanged = false;
                                device.turnOffKeyboard();
                            } else if (device.owner.octaveChanged) {
                                device.owner.octaveChanged = false;
                                device.reLightKeyboard();
                            }

                            if (on_off != 0) device.owner.lightsPending = false;
                            // The windows move down 12 notes per octaveShift step. Example: shift
                            // 1 gives a main window of 36..64 and an extra window of 12..35; shift
                            // -1 gives 60..88. With no shift and keyboard24Connected, main is
                            // 60..88 and extra is 36..59.
                            int min_offset = device.octaveShift * 12;
                            int max_offset = device.octaveShift * 12;
                            int min = 48 - min_offset;
                            int max = 76 - max_offset;
                            int min_ex = 24 - min_offset;
                            int max_ex = 47 - max_offset;
                            if (device.keyboard24Connected) {
                                min = 60 - min_offset;
                                max = 88 - max_offset;
                                min_ex = 36 - min_offset;
                                max_ex = 59 - max_offset;
                            }
                            if (!device.keyboard24Connected && !device.padsConnected) {
                                min_ex = -1;
                                max_ex = -1;
                            }
                            if (device.lightType == 7) {
                                // Off gives 0. On gives (color % 2) * 5 + 1, so an even color
                                // gives 1 and an odd positive color gives 6. lightType 7 sends the
                                // raw note together with sendChannel, which handleSystemExclusive
                                // takes from the device's reply, and it ignores the windows.
                                int c = on_off > 0 ? (color % 2) * 5 + 1 : 0;
                                device.sendMessage((byte) 0xF0, device.sendChannel, (byte) 0x30, (byte) 0x7F, (byte) 0x7F, (byte) 0x20, (byte) 0x00, (byte) 0x71, (byte) 0x01, (byte) note, (byte) c, (byte) 0xF7);
                            } else {
                                if (note >= min && note <= max) {
                                    int c = on_off > 0 ? (color % 2) * 5 + 1 : 0;
                                    // The main window is addressed by offset from min: with shift
                                    // 0, note 50 gives index 2. A note outside both windows sends
                                    // nothing, and the extra window is only tried when
                                    // keyboard24Connected.
                                    device.sendMessage((byte) 0xF0, (byte) 0x03, (byte) 0x20, (byte) 0x01, (byte) (note - min), (byte) c, (byte) 0xF7);
                                } else if (device.keyboard24Connected) {
                                    if (note >= min_ex && note <= max_ex) {
                                        int c = on_off > 0 ? (color % 2) * 5 + 1 : 0;
                                        device.sendMessage((byte) 0xF0, (byte) 0x04, (byte) 0x20, (byte) 0x01, (byte) (note - min_ex), (byte) c, (byte) 0xF7);
                                    }
                                }
                            }
                            break;

                        case 6:
                            // lightType 6 records the note above but sends no light message.
                            break;

                        default:
                            // Other lightTypes use this layout, whose state byte is 0 for off, 1
                            // for on with color 0, and 2 for on with any other color.
                            device.sendMessage((byte) 0xF0, (byte) 0x4D, (byte) 0x4C, (byte) 0x4E, (byte) 0x45, (byte) note, (byte) (on_off > 0 ? (color == 0 ? 1 : 2) : 0), (byte) 0xF7);
                            break;
                    }
                }
            } else {
                // Bundles without a midiDevice follow the same steps through handshakeController.
                // Its active and disabled flags stand for lightSupported and lightsReset,
                // extendedMode for octaveChanged, cleared for lightsPending, and octaveOffset,
                // highRange and lowRange for octaveShift and the attachment flags. The note bound
                // here is noteVelocities.length rather than 128.
                boolean all_off = true;
                for (int i = 0; i < device.handshakeController.noteVelocities.length; ++i) {
                    if (device.handshakeController.noteVelocities[i] != 0 && i != note) {
                        all_off = false;
                        break;
                    }
                }

                if (device.handshakeController.active && all_off && on_off == 0 && device.handshakeController.disabled) continue;

                if (note >= 0 && note < device.handshakeController.noteVelocities.length) {
                    device.handshakeController.noteVelocities[note] = on_off;
                    device.handshakeController.noteColors[note] = color;
                }
                if (!device.handshakeController.enabled) continue;
                switch (device.handshakeController.mode) {
                    case 1:
                        // Same velocity byte as lightType 1 above, for example 0x15 for on with
                        // color 0.
                        byte velocity = (byte) ((color == 0 ? 1 : 2) << 2 | 0x10 | (on_off == 0 ? (byte) 0 : (byte) 1));
                        device.handshakeController.sendRaw(LightController.toBytes(0xF0, 0x03, 0x11, velocity, note, 0xF7));
                        break;

                    case 4:
                        if (device.handshakeController.disabled) {
                            device.handshakeController.disabled = false;
                            device.handshakeController.extendedMode = false;
                            device.handshakeController.turnOffLights();
                        } else {
                            if (device.handshakeController.extendedMode) {
                                device.handshakeController.extendedMode = false;
                                device.handshakeController.sendNoteLights();
                            }
                        }
                        if (on_off != 0) device.handshakeController.cleared = false;

                        // Same windows as lightType 4, with octaveOffset in place of octaveShift
                        // and highRange in place of keyboard24Connected. Example: offset 0 with
                        // highRange sends note 62 as index 2 of the main window.
                        int min_offset1 = device.handshakeController.octaveOffset * 12;
                        int max_offset2 = device.handshakeController.octaveOffset * 12;
                        int min1 = 48 - min_offset1;
                        int max1 = 76 - max_offset2;
                        int min_ex1 = 24 - min_offset1;
                        int max_ex1 = 47 - max_offset2;
                        if (device.handshakeController.highRange) {
                            min1 = 60 - min_offset1;
                            max1 = 88 - max_offset2;
                            min_ex1 = 36 - min_offset1;
                            max_ex1 = 59 - max_offset2;
                        }
                        if (!device.handshakeController.highRange && !device.handshakeController.lowRange) {
                            min_ex1 = -1;
                            max_ex1 = -1;
                        }
                        int c = on_off > 0 ? (color % 2) * 5 + 1 : 0;
                        if (note >= min1 && note <= max1) {
                            device.handshakeController.sendRaw(LightController.toBytes(0xF0, 0x03, 0x20, 0x01, note - min1, c, 0xF7));
                        } else if (device.handshakeController.highRange) {
                            if (note >= min_ex1 && note <= max_ex1) {
                                device.handshakeController.sendRaw(LightController.toBytes(0xF0, 0x04, 0x20, 0x01, note - min_ex1, c, 0xF7));
                            }
                        }
                        break;

                    default:
                        // 0xF0 0x4D 0x4C 0x4E 0x45 note 0x00/0x01/0x02 0xF7
                        device.handshakeController.sendRaw(LightController.toBytes(0xF0, 0x4D, 0x4C, 0x4E, 0x45, note, on_off > 0 ? (color == 0 ? 1 : 2) : 0, 0xF7));
                        break;
                }
            }
        }
    }

    /**
     * Steps, in order: stop a running BLE scan, stop device notifications, close and drop every
     * bundle, tear down the serial link and cancel its coroutine scope, then release the
     * singleton. Because destroyed is set first, an init still queued by postInit returns without
     * registering anything.
     */
    @Override
    public final void destroy() {
        if (logger != null) {
            logger.onLog("MidiConnector2 destroy @" + this);
        }
        destroyed = true;
        if (ble != null && ble.scanning) ble.stopScan();
        if (midiManager != null) {
            midiManager.unregisterDeviceCallback(deviceCallback);
        }
        // Bundles are closed here without any onDisconnected callback, unlike in disconnectAll and
        // disconnectDevice.
        for (MidiDeviceBundle conn : connections.values()) {
            conn.close();
        }
        connections.clear();
        serial.teardown(false);
        CoroutineScopeKt.cancel(serial.scope, null);
        // After a destroy, init never runs again on this object, because destroyed is never
        // cleared. getInstance makes a new one.
        initialized = false;
        if (instance == this) instance = null;
    }

    /**
     * Updates the global flag that controlLight and resetLights read, and pushes the value only
     * into handshake bundles, those without a midiDevice. Direct-port bundles keep their own
     * lightEnabled, which is set in connectDevice and by system exclusive replies.
     */
    @Override
    public final void enableLights(boolean value) {
        if (logger != null) {
            logger.onLog("MidiConnector2::enableLights(" + value + ")");
        }

        lightsEnabled = value;
        for (MidiDeviceBundle device : connections.values()) {
            if (device.midiDevice == null) {
                device.setLightEnabled(value);
            }
        }
    }

    /**
     * Returns the lightMode of the first bundle in the map's iteration order, or -1 when no bundle
     * exists. handleSystemExclusive sets lightMode from byte 6 of a lightType 6 reply.
     */
    @Override
    public final int getMidiInsClass() {
        for (MidiDeviceBundle device : connections.values()) {
            return device.lightMode;
        }
        return -1;
    }

    /**
     * Uses the same gating as controlChange, with status 0xC0 plus the low four bits of channel:
     * channel 1 and program 5 send 0xC1 0x05.
     */
    @Override
    public final void programChange(int channel, int program) {
        for (MidiDeviceBundle device : connections.values()) {
            if (device.disabled) continue;
            if (device.isConnected()) {
                if (device.midiDevice != null) {
                    if (!device.owner.popuPianoCached) {
                        device.sendMessage((byte) (0xC0 | channel & 0xF), (byte) program);
                    }
                } else {
                    if (!device.handshakeController.active) {
                        device.handshakeController.sendRaw(LightController.toBytes(0xC0 | channel & 0xF, program));
                    }
                }
            }
        }
    }

    /**
     * Removes only the first reference whose target is the same object. Breaking right after the
     * remove ends the loop before the iterator sees the changed list. Passing null removes the
     * first reference that has already been cleared.
     */
    @Override
    public final void removeCallback(IConnectCallback callback) {
        for (Reference<IConnectCallback> existingRef : connectCallbacks) {
            if (existingRef.get() == callback) {
                connectCallbacks.remove(existingRef);
                break;
            }
        }
    }

    /**
     * With all_on, bundles that support lights get their startup lights back through initLights.
     * Every other enabled, connected bundle, or all of them when all_on is false, has its keyboard
     * turned off.
     */
    @Override
    public final void resetLights(boolean all_on) {
        if (logger != null) {
            logger.onLog("MidiConnector2::resetLights(lightsEnabled=" + lightsEnabled + "), all_on=" + all_on + " isPopuPiano()=" + isPopuPiano2());
        }

        if (!lightsEnabled && !isPopuPiano2()) return;

        for (MidiDeviceBundle device : connections.values()) {
            if (device.disabled) continue;
            if (device.isConnected()) {
                if (all_on && device.lightSupported) {
                    device.initLights();
                } else {
                    device.turnOffKeyboard();
                }
            }
        }
    }

    @Override
    public final void resetLogCallback() {
        logCallback = null;
    }

    /**
     * Only lightType 5 and 6 bundles react, and only when they are enabled and connected. Other
     * types and commands not listed here only log.
     */
    @Override
    public final void sendCommand(EMidiCommandType command, int param1, int param2) {
        logger.onLog("MidiConnector2::sendCommand devices=" + connections.size() + " command=" + command);
        for (MidiDeviceBundle device : connections.values()) {
            logger.onLog("MidiConnector2::sendCommand device.lightType=" + device.lightType + " cansend=" + device.canSend);
            if (device.disabled) continue;
            if (device.isConnected()) {
                if (command == EMidiCommandType.SetProgram) {
                    logger.onLog("MidiConnector2::sendCommand SetProgram param1=" + param1);
                    if (device.lightType == 5) {
                        // param1 is cut to its low byte and placed at position 8 of the lightType
                        // 5 program message.
                        device.sendBytes(new byte[]{(byte) 0xF0, 0x01, 0x67, 0x65, 0x74, 0x10, 0x0E, 0x03, (byte) param1, 0x00, 0x00, (byte) 0xF7});
                    } else if (device.lightType == 6) {
                        // Operator precedence makes the first byte (param1 >> 8) & 0xF0 and the
                        // second param1 & 0xF0. Example: param1 0x1234 gives 0x10 and 0x30.
                        device.sendBytes(new byte[]{(byte) 0xF0, 0x43, 0x43, 0x25/*%*/, (byte) (param1 >> 8 & 0xF0), (byte) (param1 & 0xF0), (byte) 0xF7});
                    }
                } else if (command == EMidiCommandType.SetTransposition) {
                    logger.onLog("MidiConnector2::sendCommand SetTransposition param1=" + param1 + " cansend=" + device.canSend);
                    if (device.lightType == 5) {
                        // Example: param1 7 gives 7 + 0x34 = 0x3B, param1 6 gives 0x46, and param1
                        // -2 gives 0x3E.
                        int base = param1 > 6 ? 0x34 : 0x40;
                        device.sendBytes(new byte[]{(byte) 0xF0, 0x01, 0x67, 0x65, 0x74, 0x1A, 0x02, 0x01, (byte) (param1 + base), (byte) 0xF7});
                    } else if (device.lightType == 6) {
                        device.sendBytes(new byte[]{(byte) 0xF0, 0x43, 0x43, 0x24/*$*/, (byte) param1, (byte) 0xF7});
                    }
                } else if (command == EMidiCommandType.SetWindFinger) {
                    logger.onLog("MidiConnector2::sendCommand SetWindFinger param1=" + param1);
                    if (device.lightType == 6) {
                        device.sendBytes(new byte[]{(byte) 0xF0, 0x43, 0x43, 0x22/*"*/, (byte) param1, (byte) 0xF7});
                    }
                } else if (command == EMidiCommandType.SetWindLight) {
                    logger.onLog("MidiConnector2::sendCommand SetWindLight param1=" + param1 + " param2=" + param2);
                    if (device.lightType == 6) {
                        // param2 carries two four-bit fields: bits 8-11 go before param1 and bits
                        // 0-3 after it. Example: param2 0x0305 with param1 2 sends 0x03 0x02 0x05.
                        device.sendBytes(new byte[]{(byte) 0xF0, 0x43, 0x43, 0x23/*#*/, (byte) ((param2 >> 8) & 0xF), (byte) param1, (byte) (param2 & 0xF), (byte) 0xF7});
                    }
                } else if (command == EMidiCommandType.SetOctaveOffset) {
                    logger.onLog("MidiConnector2::sendCommand SetOctaveOffset param1=" + param1 + " param2=" + param2);
                    if (device.lightType == 6) {
                        device.sendBytes(new byte[]{(byte) 0xF0, 0x43, 0x43, 0x26/*&*/, (byte) param1, (byte) 0xF7});
                    }
                } else {
                    logger.onLog("MidiConnector2::sendCommand todo for command=" + command);
                }
            }
        }
    }

    /**
     * Sends the bytes unchanged to every enabled, connected bundle, without the popuPianoCached or
     * handshake gating used for notes.
     */
    @Override
    public final void sendData(byte[] message) {
        for (MidiDeviceBundle device : connections.values()) {
            if (device.disabled) continue;
            if (device.isConnected()) {
                device.sendBytes(message);
            }
        }
    }

    /**
     * Status is 0x90 when on_off > 0 and 0x80 otherwise. On the direct-port path the channel is
     * added without masking, so channel 2 gives 0x92; the handshake path masks the channel to four
     * bits first.
     */
    @Override
    public final void sendNote(int on_off, int channel, int key, int velocity) {
        Log.d("MidiConnector", "sendNote: devices.size = " + connections.size() + " ,status =" + on_off + ", channel=" + channel + ",note = " + key + ",velocity = " + velocity);
        for (MidiDeviceBundle device : connections.values()) {
            boolean enable = !device.disabled && device.isConnected();
            Log.d("MidiConnector", "sendNote enable = " + enable);
            if (enable) {
                // The short casts keep the int values up to 32767. The byte casts below then keep
                // only the low eight bits, so key 300 (0x12C) is sent as 0x2C.
                var flag = on_off > 0;
                var chByte = (short) channel;
                var noteByte = (short) key;
                var velocityByte = (short) velocity;
                if (device.midiDevice != null) {
                    if (!device.owner.popuPianoCached) {
                        device.sendMessage((byte) ((flag ? 0x90 : 0x80) + chByte), (byte) noteByte, (byte) velocityByte);
                    }
                } else {
                    if (!device.handshakeController.active) {
                        device.handshakeController.sendRaw(LightController.toBytes((flag ? 0x90 : 0x80) + (chByte & 0xF), noteByte, velocityByte));
                    }
                }
            } else {
                if (logger != null) {
                    logger.onLog("MidiConnector2 sendNote(status=" + on_off + ", channel=" + channel + ", note=" + key + ", velocity=" + velocity + ", disable=" + device.disabled);
                }
            }
        }
    }

    @Override
    public final void setLogCallback(ILogCallback value) {
        logCallback = value;
    }

    @Override
    public final ISerial serial() {
        return serial;
    }

    @Override
    public final IUsb usb() {
        return usb;
    }

    /**
     * Called back by MidiManager.openDevice and openBluetoothDevice on the main looper. A bundle
     * whose name contains one of the two substrings checked starts with lights enabled even when
     * the global switch is off. When the address is already in connections, the new bundle is
     * neither opened nor stored, yet onConnected still fires for it.
     */
    public final void connectDevice(MidiDevice midiDevice) {
        if (midiDevice != null && midiDevice.getInfo() != null) {
            if (logger != null) {
                logger.onLog("MidiConnector2::connect=>" + midiDevice);
            }
            var conn = new MidiDeviceBundle(this, midiDevice);
            if (conn.deviceName != null) {
                conn.setLightEnabled(lightsEnabled || conn.deviceName.contains("Popupiano") || conn.deviceName.contains("PopuPiano"));
            } else {
                conn.setLightEnabled(lightsEnabled);
            }
            if (!connections.containsKey(conn.deviceAddress)) {
                conn.openPorts();
                if (conn.deviceName != null && (conn.deviceName.contains("Popupiano") || conn.deviceName.contains("PopuPiano"))) {
                    conn.lightSupported = true;
                }
                if (logger != null) {
                    logger.onLog("MidiConnector2 connected type:" + (conn.connectType == EConnectType.Ble ? "BLE" : "USB") + ",name:" + conn.deviceName);
                } else {
                    Log.d("MidiConnector", "connected type:" + (conn.connectType == EConnectType.Ble ? "BLE" : "USB") + ",name:" + conn.deviceName);
                }
                connections.put(conn.deviceAddress, conn);
            }
            connectionListener.onConnected(conn.connectType, conn.deviceAddress);
        } else {
            if (logger != null) {
                logger.onLog("MidiConnector2::connect device is null");
            }
        }
    }

    /**
     * Runs later on the main looper. Only BLE bundles are marked disabled, closed, announced and
     * removed; USB bundles stay as they are. Removing from a ConcurrentHashMap while iterating its
     * values is allowed, because its iterators are weakly consistent.
     */
    public final void disconnectAll() {
        mainHandler.post(() -> {
            if (logger != null) {
                logger.onLog("MidiConnector2::disconnectAll");
            }
            for (var device : connections.values()) {
                if (device.connectType == EConnectType.Ble) {
                    device.disabled = true;
                    device.close();
                    connectionListener.onDisconnected(EConnectType.Ble, device.deviceAddress, false);
                    connections.remove(device.deviceAddress);
                }
            }
        });
    }

    /**
     * Runs later on the main looper and ignores unknown addresses and non-BLE bundles. Before
     * closing, a bundle that supports lights gets initLights, and any other bundle has its
     * keyboard turned off. The bundle is removed before listeners hear onDisconnected.
     */
    public final void disconnectDevice(final String address) {
        mainHandler.post(() -> {
            if (logger != null) {
                logger.onLog("MidiConnector2::disconnect(" + address + ")");
            }
            MidiDeviceBundle device = connections.get(address);
            if (device != null && device.connectType == EConnectType.Ble) {
                if (device.lightSupported) {
                    device.initLights();
                } else {
                    device.turnOffKeyboard();
                }
                device.disabled = true;
                device.close();
                connections.remove(address);
                connectionListener.onDisconnected(EConnectType.Ble, device.deviceAddress, false);
            }
        });
    }

    /**
     * Classifies a device from one received system exclusive message and stores the result on its
     * bundle. The message must be longer than three bytes and framed by 0xF0 and 0xF7; otherwise
     * it only produces a log line. A recognized command at byte 2 gives lightType 4. Otherwise the
     * code tries the lightType 7 and 5 signatures, then 1, 3, the default case and 6, and picks
     * lightType 2 when its eight-byte header matches.
     */
    public static void handleSystemExclusive(MidiConnector connector, String address, byte[] message) {
        if (message.length <= 3) {
            Log.i("MidiConnector", "onReceiveSystemExclusive1:data.length = " + message.length);
            return;
        } else if (message[0] != (byte) 0xF0 || message[message.length - 1] != (byte) 0xF7) {
            Log.i("MidiConnector", "onReceiveSystemExclusive2:data = " + message);
            return;
        } else {
            if (connector.logger != null) {
                // BigInteger with signum 1 reads the bytes as an unsigned number. Since the first
                // byte is 0xF0, no leading hex digits are lost.
                connector.logger.onLog("MidiConnector onReceiveSystemExclusive:" + new BigInteger(1, message).toString(16));
            } else {
                Log.i("MidiConnector2", "onReceiveSystemExclusive:" + new BigInteger(1, message).toString(16));
            }
            Log.i("MidiConnector", "onReceiveSystemExclusive3:" + new BigInteger(1, message).toString(16));
        }
        MidiDeviceBundle device = connector.connections.get(address);
        if (device != null) {
            byte cmd = 0;
            boolean handled = false;
            // This repeats the framing test with a five-byte minimum, so a four-byte message
            // reaches only the log branch and skips command handling.
            if (message.length < 5 || message[0] != (byte) 0xF0 || message[message.length - 1] != (byte) 0xF7) {
                if (message.length < 5) {
                    if (connector.logger != null) {
                        connector.logger.onLog("MidiConnector2::onRecivePopuPianoMessage:" + address + ",length=" + message.length);
                    }
                } else {
                    if (connector.logger != null) {
                        connector.logger.onLog("MidiConnector2::onRecivePopuPianoMessage:" + address + ",data[0]" + message[0] + ",data[-1]=" + message[message.length - 1]);
                    }
                }
            } else {
                MidiDeviceBundle dev = connector.connections.get(address);
                if (dev != null) {
                    // Byte 2 selects the command. The five-byte minimum keeps the reads of
                    // message[3] and message[4] inside the array.
                    cmd = message[2];
                    if (connector.logger != null) {
                        connector.logger.onLog("MidiConnector2::onRecivePopuPianoMessage:" + address + ", cmd=" + cmd);
                    }
                    switch (cmd) {
                        case 0x09:// pads/keyboard state
                            if (message[3] == 0x00) {
                                switch (message[4]) {
                                    case 0x00:// nothing connected
                                        dev.padsConnected = false;
                                        dev.keyboard24Connected = false;
                                        handled = true;
                                        break;

                                    case 0x01:// pads connected
                                        dev.padsConnected = true;
                                        dev.keyboard24Connected = false;
                                        handled = true;
                                        break;

                                    case 0x02:// 24-key keyboard connected
                                        dev.padsConnected = false;
                                        dev.keyboard24Connected = true;
                                        connector.octaveChanged = true;
                                        handled = true;
                                        break;
                                }
                                // Any recognized state sets the bundle to lightType 4 with lights
                                // on. The octave, palette and startup lights are set up again only
                                // when byte 1 is 0x03 or 0x04.
                                if (handled) {
                                    dev.lightSupported = true;
                                    dev.lightType = 4;
                                    dev.canSend = true;
                                    dev.responded = true;
                                    dev.setLightEnabled(true);
                                    switch (message[1]) {
                                        case 0x03:
                                        case 0x04:
                                            MidiDeviceBundle.initPopupianoOctave(dev);
                                            dev.setupPopupianoPalette24();
                                            dev.initLights();
                                            break;
                                    }
                                }
                            }
                            break;

                        case 0x05:// octave shift
                            if (message[3] == 0x00) {
                                // Byte 4 holds a seven-bit signed shift, and 0x40..0x7F map to
                                // -64..-1 by subtracting 128: 0x7F gives -1 and 0x01 gives 1. The
                                // keyboard is then relit with the new shift.
                                if (message[4] >= 0x40) {
                                    dev.octaveShift = message[4] - 128;
                                } else {
                                    dev.octaveShift = message[4];
                                }
                                if (connector.logger != null) {
                                    connector.logger.onLog("MidiConnector2 onRecivePopuPianoMessage octave=" + message[4] + ", octave_shift=" + dev.octaveShift);
                                }
                                handled = true;
                                dev.lightSupported = true;
                                dev.lightType = 4;
                                dev.canSend = true;
                                dev.responded = true;
                                dev.setLightEnabled(true);
                                dev.reLightKeyboard();
                            }
                            break;

                        case 0x0A:
                            if (connector.logger != null) {
                                connector.logger.onLog("MidiConnector2::onRecivePopuPianoMessage:" + address + ", cmd=" + cmd + ", data.length=" + message.length + ", data[1]=" + message[1] + ", data[3]=" + message[3] + ", data[4]=" + message[4]);
                            }
                            // Only a six-byte reply with byte 4 zero, byte 1 in 0x02..0x04 and
                            // byte 3 in 0x00..0x02 counts. Anything else leaves handled false and
                            // falls through to the signature checks.
                            if (message.length == 6 && message[4] == (byte) 0x00
                                    && (message[1] == 0x02 || message[1] == 0x03 || message[1] == 0x04)
                                    && (message[3] == 0x00 || message[3] == 0x01 || message[3] == 0x02)) {
                                switch (message[3]) {
                                    case 0x00:
                                        dev.padsConnected = false;
                                        dev.keyboard24Connected = false;
                                        break;

                                    case 0x01:
                                        dev.padsConnected = true;
                                        dev.keyboard24Connected = false;
                                        break;

                                    case 0x02:
                                        dev.padsConnected = false;
                                        dev.keyboard24Connected = true;
                                        break;
                                }
                                if (connector.logger != null) {
                                    connector.logger.onLog("MidiConnector2::onRecivePopuPianoMessage:" + address + ", pads_connected:" + dev.padsConnected + ", keyboard24_connected:" + dev.keyboard24Connected);
                                }
                                dev.lightSupported = true;
                                dev.lightType = 4;
                                dev.canSend = true;
                                dev.responded = true;
                                dev.setLightEnabled(true);
                                if (message[1] == 0x03 || message[1] == 0x04) {
                                    MidiDeviceBundle.initPopupianoOctave(dev);
                                    MidiDeviceBundle.setupPopupianoPalette(dev);
                                    dev.initLights();
                                }
                                handled = true;
                            }
                            break;

                        case 0x55:
                            if (message[3] == 0x00 && message[4] == 0x00) {
                                handled = true;
                                dev.lightSupported = true;
                                dev.lightType = 4;
                                dev.canSend = true;
                                dev.responded = true;
                                dev.setLightEnabled(true);
                                // An existing nonzero octave shift is kept; only a zero shift is
                                // initialized again.
                                if (dev.octaveShift == 0) {
                                    MidiDeviceBundle.initPopupianoOctave(dev);
                                }
                                MidiDeviceBundle.setupPopupianoPalette(dev);
                                dev.initLights();
                            }
                            break;
                    }
                } else {
                    if (connector.logger != null) {
                        connector.logger.onLog("MidiConnector2::onRecivePopuPianoMessage:" + address + ", can not find the device");
                    }
                }
            }
            if (handled) {
                if (connector.logger != null) {
                    connector.logger.onLog("MidiConnector onReceivePopuPianoMessage:" + cmd);
                }
            }
            String[] logMessage = new String[1];
            // An unhandled message whose byte 2 is 48 is taken as lightType 7 whatever cmd2 is,
            // and the method returns before the later signature checks.
            if (!handled) {
                if (message.length >= 9 && message[2] == 48) {
                    byte cmd2 = message[7];
                    connector.logger.onLog("connected check popuPianoV2 keyboard address: " + message.length + " cmd=" + cmd2);
                    // Only a reply of length 10 or 23 with cmd2 equal to 2, bytes 3 and 4 equal to
                    // 126 and a positive byte 8 stores byte 1 as sendChannel and sends a reply to
                    // the same bundle.
                    if (cmd2 == 2 && (message.length == 10 || message.length == 23) && message[3] == 126 && message[4] == 126) {
                        connector.logger.onLog("connected popuPianoV2 keyboard address: " + message[6]);
                        if (message[8] > 0) {
                            MidiDeviceBundle keyboard = connector.connections.get(address);
                            if (keyboard != null) {
                                keyboard.sendChannel = message[1];
                                keyboard.sendMessage((byte) 0xF0, (byte) 0x05, (byte) 0x30, (byte) 0x7F, (byte) 0x7F, (byte) 0x20, (byte) 0x00, (byte) 0x0F, (byte) 0x05, (byte) 0xF7);
                            }
                        }
                    } else if (cmd2 == 5) {
                        connector.logger.onLog("connected popuPianoV2 new keyboard");
                    } else if (cmd2 == 24) {
                        connector.logger.onLog("change popuPianoV2 octave: " + ((int) message[8]));
                    } else {
                        connector.logger.onLog("todo for popuPianoV2 cmd: " + ((int) cmd2));
                    }
                    device.lightType = 7;
                    device.responded = true;
                    device.canSend = true;
                    device.lightSupported = true;
                    connector.connections.put(address, device);
                    connector.logger.onLog("MidiConnector2 lightType=ELightPopuV2, canSend=" + device.canSend);
                    return;
                } else {
                    connector.logger.onLog("unknow popuPianoV2 cmd: " + message.length);
                    // A name match together with bytes 1..4 of the listed values selects lightType
                    // 5 and returns. Example: bytes 5 and 6 of 0x10 and 0x0E log a command of
                    // 0x100E.
                    if (device.deviceName.contains("LD MIDI") && message.length > 7 && message[1] == (byte) 0x00 && message[2] == 0x67 && message[3] == 0x65 && message[4] == 0x74) {
                        int longDiCmd = (message[5] << 8) + message[6];
                        byte pad = message[7];
                        connector.logger.onLog("MidiConnector2::onReceiveLongDiMessage cmd:" + longDiCmd + ",length=" + message.length);
                        device.lightType = 5;
                        device.responded = true;
                        device.canSend = true;
                        connector.logger.onLog("MidiConnector2 lightType=LongDi, canSend=" + device.canSend);
                        return;
                    }
                    // Any other unhandled message goes on to the signature checks below, with only
                    // this log text set.
                    logMessage[0] = "MidiConnector6";
                }
            } else {
                // A handled message confirms lightType 4 here and still runs the checks below. Its
                // byte 2 matches none of those signatures, so it ends in the default branch, which
                // can only switch lightType to 1 for the three listed device names.
                device.lightSupported = true;
                device.lightType = 4;
                device.canSend = true;
                device.responded = true;
                device.setLightEnabled(true);
                connector.connections.put(address, device);
                if (connector.logger != null) {
                    connector.logger.onLog("MidiConnector2 lightType=ELightPopu, canSend=true");
                } else {
                    Log.i("MidiConnector", "MidiConnector2 lightType=ELightPopu, canSend=true");
                }
                logMessage[0] = "MidiConnector2 -5- lightType=ELightPopu, canSend=true";
            }
            Log.i("MidiConnector", logMessage[0]);
            // Requires byte 1 to be at least 9 and bytes 2..8 to hold the listed values; byte 1
            // then marks where the serial ends. Example: byte 1 = 13 copies bytes 11..14, four
            // bytes, into an eight-digit hex serial. An end past the array makes copyOfRange pad
            // with zeros.
            if (message.length >= 12 && message[1] >= 9 && message[2] == 67 && message[3] == 67 && message[4] == 77 && message[5] == 85 && message[6] == 83 && message[7] == 73 && message[8] == 67) {
                byte version = message[9];
                byte model = message[10];
                String serial = "";
                for (byte check : Arrays.copyOfRange(message, 11, message[1] + 2)) {
                    serial = serial + String.format("%02x", check);
                }
                if (connector.logger != null) {
                    connector.logger.onLog("MidiConnector2 device verified:version=" + ((int) version) + ",model=" + ((int) model) + ",serial=" + serial);
                } else {
                    Log.i("MidiConnector", "device verified:version=" + ((int) version) + ",model=" + ((int) model) + ",serial=" + serial);
                }
                Log.i("MidiConnector", "MidiConnector7 device verified:version=" + ((int) version) + ",model=" + ((int) model) + ",serial=" + serial);
                device.lightType = 1;
                device.canSend = true;
                device.responded = true;
                if (connector.logger != null) {
                    connector.logger.onLog("MidiConnector2 lightType=ELightRenreVel, canSend=true");
                }
                logMessage[0] = "MidiConnector8 lightType=ELightRenreVel, canSend=true";
            } else if (message.length < 8 || message[1] != 77 || message[2] != 79 || message[3] != 79 || message[4] != 1 || message[5] != 0 || message[6] != 1) {
                // lightType 3 needs 17 or more bytes, with byte 1 equal to 14 and bytes 2..15 all
                // zero.
                if (message.length >= 17 && message[1] == 14 && message[2] == 0 && message[3] == 0 && message[4] == 0 && message[5] == 0 && message[6] == 0 && message[7] == 0 && message[8] == 0 && message[9] == 0 && message[10] == 0 && message[11] == 0 && message[12] == 0 && message[13] == 0 && message[14] == 0 && message[15] == 0) {
                    device.lightType = 3;
                    device.canSend = true;
                    device.responded = true;
                    if (connector.logger != null) {
                        connector.logger.onLog("MidiConnector2 lightType=ELightPaoPao, canSend=true");
                    }
                    logMessage[0] = "MidiConnector10 lightType=ELightPaoPao, canSend=true";
                } else if (message.length < 10 || message[1] != 67 || message[2] != 67 || message[3] != 65) {
                    connector.logger.onLog("MidiConnector11 device.canSend =" + device.canSend + ",innerConnectCallback = " + connector.connectionListener);
                    // The default path fills in canSend and responded only while canSend is still
                    // false, and it leaves lightType alone, so an earlier classification stays in
                    // place.
                    if (connector.connectionListener != null && !device.canSend) {
                        device.canSend = true;
                        device.responded = true;
                        connector.logger.onLog("MidiConnector2 lightType=ELightDefault, canSend=true");
                        Log.i("MidiConnector", "MidiConnector2 lightType=ELightDefault, canSend=true");
                    }
                    connector.logger.onLog("MidiConnector2 lightType=ELightDefault, device.name=" + device.deviceName);
                    // For the three listed names, lightType is forced to 1 unless it already is.
                    // Both paths return without the final log line.
                    if (device.lightType != 1 && (Objects.equals(device.deviceName, "TERENCE PIANO") || Objects.equals(device.deviceName, "TERENCE C2") || Objects.equals(device.deviceName, "GZU-tek USB-MIDI.10"))) {
                        connector.logger.onLog("MidiConnector2 change TERENCE PIANO lightType=ELightRenreVel, canSend=true");
                        device.lightType = 1;
                        return;
                    }
                    return;
                } else {
                    device.lightType = 6;
                    device.canSend = true;
                    device.responded = true;
                    // Byte 6 becomes lightMode, which getMidiInsClass reports.
                    device.lightMode = message[6];
                    connector.logger.onLog("MidiConnector2 lightType=ELightESax, canSend=true insClass=" + device.lightMode);
                    return;
                }
            } else {
                device.lightType = 2;
                device.canSend = true;
                device.responded = true;
                if (connector.logger != null) {
                    connector.logger.onLog("MidiConnector2 lightType=ELightTanba, canSend=true");
                }
                logMessage[0] = "MidiConnector9 lightType=ELightTanba, canSend=true";
            }
            Log.i("MidiConnector", logMessage[0]);
        } else {
            if (connector.logger != null) {
                connector.logger.onLog("MidiConnector onReceiveSystemExclusive can not find the device for " + address);
            }
            Log.i("MidiConnector", "onReceiveSystemExclusive4 can not find the device for " + address);
        }
    }

    /**
     * Besides giving an answer, this method marks a bundle lightSupported when its handshake
     * controller is active or its name matches. It stops at the first bundle that supports lights
     * and is connected. logger is created in the constructor and is never null, so popuPianoCached
     * is updated whenever the result changes.
     */
    public final boolean isPopuPiano2() {
        boolean isPopu = false;
        if (bleSupported && ble != null) {
            final Set<String> connected = ble.connections();
            isPopu = connected.contains("Popupiano") || connected.contains("PopuPiano") || connected.contains("PartyKeys") || connected.contains("PartyStudio");
        }
        for (var bundle : connections.values()) {
            if (bundle == null || bundle.deviceName == null) continue;
            if (bundle.handshakeController.active || bundle.deviceName.contains("PopuPiano") || bundle.deviceName.contains("Popupiano") || bundle.deviceName.contains("PartyKeys") || bundle.deviceName.contains("PartyStudio")) {
                bundle.lightSupported = true;
            }
            if (bundle.lightSupported && bundle.isConnected()) {
                isPopu = true;
                break;
            }
        }
        if (logger != null && popuPianoCached != isPopu) {
            logger.onLog("MidiConnector2::isPopuPiano isPopu=" + isPopu);
            popuPianoCached = isPopu;
        }
        return isPopu;
    }

    /**
     * Runs on the main looper from postInit. It does nothing after destroy or once initialized.
     * Without a MIDI service it returns before initialized is set, so a later call tries again.
     * Devices that appear later reach deviceCallback; devices already present are opened here.
     */
    public final void init() {
        if (logger != null) {
            logger.onLog("MidiConnector2::init @" + this);
        } else {
            Log.d("MidiConnector", "init:" + initialized + "@" + this);
        }
        if (destroyed) return;
        if (initialized) return;

        if (midiManager == null) return;
        midiManager.registerDeviceCallback(deviceCallback, new Handler(Looper.getMainLooper()));
        var devices = midiManager.getDevices();
        if (logger != null) {
            logger.onLog("MidiConnector2::init:" + initialized + "," + devices.length + " " + this);
        } else {
            Log.d("MidiConnector", "init:" + initialized + "," + devices.length + " " + this);
        }
        for (var mDevice : devices) {
            // Bluetooth devices go to ble together with the platform BluetoothDevice stored under
            // the "bluetooth_device" property. When Bluetooth is unsupported they are skipped.
            if (mDevice.getType() == MidiDeviceInfo.TYPE_BLUETOOTH && bleSupported) {
                var deviceName = mDevice.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                var bluetoothDevice = (BluetoothDevice) mDevice.getProperties().getParcelable("bluetooth_device");
                ble.openBluetoothDevice(bluetoothDevice, deviceName);

                if (logger != null) {
                    logger.onLog("MidiConnector2::init openBluetoohDevice:" + deviceName);
                } else {
                    Log.d("MidiConnector", "openBluetoothDevice:" + deviceName);
                }
            } else if (mDevice.getType() == MidiDeviceInfo.TYPE_USB) {
                try {
                    // A failure for one device, such as a missing name, is caught below and only
                    // logged, so the remaining devices are still opened.
                    String name = mDevice.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                    Long now = System.currentTimeMillis();
                    // the same USB device reported again within 100 ms is skipped
                    if (name.equals(lastUsbDeviceName) && now >= addDeviceTime && now < addDeviceTime + 100) {
                        if (logger != null) {
                            logger.onLog("MidiConnector2::onDeviceAdded repeated usb:" + name);
                        } else {
                            Log.d("MidiConnector", "onDeviceAdded repeated usb:" + name);
                        }
                    } else {
                        if (logger != null) {
                            logger.onLog("MidiConnector2::init openUsbDevice:" + this + " " + lastUsbDeviceName + " => " + name + ", add_device_time = " + addDeviceTime + " => " + now);
                        }
                        // Name and time are recorded before openDevice, so a repeat within 100 ms
                        // is skipped. Example: opened at 1000, the same name at 1050 is skipped,
                        // and at 1100 it opens again.
                        addDeviceTime = now;
                        lastUsbDeviceName = name;
                        if (logger != null) {
                            logger.onLog("MidiConnector2::init openUsbDevice:" + name + ", add_device_time = " + addDeviceTime + ", add_device_name = " + lastUsbDeviceName);
                        } else {
                            Log.d("MidiConnector", "openUsbDevice:" + name);
                        }
                        midiManager.openDevice(mDevice, this::connectDevice, new Handler(Looper.getMainLooper()));
                    }
                } catch (Exception e) {
                    if (logger != null) {
                        logger.onLog("MidiConnector2::init openUsbDevice:" + mDevice.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME) + " with exception!");
                    }
                    e.printStackTrace();
                }
            }
        }
        initialized = true;
    }

    /**
     * Delays init by one second on the main looper; getInstance calls this once, right after
     * construction.
     */
    public final void postInit() {
        if (logger != null) {
            logger.onLog("MidiConnector2::postInit @" + this);
        } else {
            Log.d("MidiConnector", "postInit @" + this);
        }

        mainHandler.postDelayed(this::init, 1_000);
    }

}
