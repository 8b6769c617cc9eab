/*
 * Holds the state of one connected MIDI device. The device is reached either through an Android
 * MidiDevice and its ports or, when no MidiDevice is given, through a raw MidiConnection whose
 * light and handshake state live in a LightController. After construction, openPorts connects the
 * device's output to a parser. startHandshake then schedules timed probe messages on the owner's
 * main handler until a reply or a fallback turns canSend on, and sendMessage queues paced writes
 * on that same handler. The light methods keep the 128-entry noteOn and noteColors arrays in step
 * with what they send, and close resets the lights before releasing the ports on the handler. Most
 * methods first check whether midiDevice is null, and that check picks the path each call takes.
 */
package renrevel.library.midiconnector;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.media.midi.MidiDevice;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

public final class MidiDeviceBundle implements Closeable {
    /**
     * For the MidiDevice constructor this is a ConnectionWrapper around this bundle; otherwise it
     * is the given raw connection. sendMessage and isConnected use it only when midiDevice is
     * null, and close uses it only once midiDevice is null.
     */
    public final MidiConnection transport;
    public final EConnectType connectType;
    /**
     * Built over transport in both constructors. On the raw path, applyDefaultHandshake copies its
     * active, mode and sendEnabled values into lightSupported, lightType and canSend.
     */
    public final LightController handshakeController;
    public final String deviceAddress;
    public final String deviceName;
    /**
     * A null value selects the raw-transport path everywhere in this class. close sets it to null
     * only for Bluetooth, so a closed USB bundle still holds its device.
     */
    public MidiDevice midiDevice;
    public MidiInputPort inputPort;
    public MidiOutputPort outputPort;
    public final MidiConnector owner;
    public boolean lightEnabled;
    /**
     * Set once startHandshake has run; a later call then only re-enables canSend after 3.5 s.
     */
    public boolean hasHandshake;
    /**
     * Checked by each delayed probe in startHandshake: when true, the probe turns canSend on
     * instead of sending again.
     */
    public boolean responded;
    /**
     * Gates queued writes in sendMessage; while false, messages are dropped unless lightSupported
     * is true on a USB connection.
     */
    public boolean canSend;
    public boolean disabled;
    public int lightType;
    public byte lightMode;
    public byte sendChannel;
    /**
     * Counts consecutive IOExceptions from queued sends. It returns to 0 after any batch that
     * completes, and the third consecutive failure disconnects the device.
     */
    public int sendFailures;
    public boolean lightSupported;
    public boolean padsConnected;
    public boolean keyboard24Connected;
    /**
     * Subtracted in octaves (times 12) from the note ranges in reLightKeyboard; for example, 1
     * moves the keyboard range from 48..76 down to 36..64.
     */
    public int octaveShift;
    /**
     * Indexed by MIDI note number 0..127; any nonzero entry counts as a lit key in initLights,
     * turnOffKeyboard and reLightKeyboard.
     */
    public final int[] noteOn;
    public final int[] noteColors;
    /**
     * Wall-clock milliseconds of the last chunk written by sendMessage, used to space out the next
     * chunk.
     */
    public long lastSendTime;

    public MidiDeviceBundle(MidiConnector owner, MidiDevice device) {
        this.owner = owner;
        this.lightEnabled = true;
        this.hasHandshake = false;
        this.responded = false;
        this.canSend = false;
        this.disabled = false;
        this.lightType = 0;
        this.lightMode = 0;
        this.sendChannel = 5;
        this.sendFailures = 0;
        this.lightSupported = false;
        this.padsConnected = false;
        this.keyboard24Connected = false;
        this.octaveShift = 0;
        this.noteOn = new int[128];
        this.noteColors = new int[128];
        this.lastSendTime = 0L;
        this.midiDevice = device;
        Arrays.fill(noteOn, 0);
        Arrays.fill(noteColors, 0);

        // Device type 3 is handled as Bluetooth, and its properties must hold a BluetoothDevice to
        // take the address from. Any other type is treated as USB, with an address of "USB" plus
        // the device id (e.g. id 1002 gives "USB1002"), or "USB:" plus the name when no UsbDevice
        // is present.
        Bundle properties = device.getInfo().getProperties();
        if (device.getInfo().getType() == 3) {
            BluetoothDevice bluetoothDevice = (BluetoothDevice) properties.getParcelable("bluetooth_device");
            this.deviceAddress = bluetoothDevice.getAddress();
            this.connectType = EConnectType.Ble;
        } else {
            UsbDevice usbDevice = (UsbDevice) properties.getParcelable("usb_device");
            this.deviceAddress = usbDevice != null ? ("USB" + usbDevice.getDeviceId()) : ("USB:" + properties.getString("name"));
            this.connectType = EConnectType.Usb;
        }
        this.deviceName = properties.getString("name");
        this.transport = new ConnectionWrapper(this);
        this.handshakeController = new LightController(this.transport);
        if (MidiConnector.getLogger(owner) != null) {
            MidiConnector.getLogger(owner).onLog("MidiConnector2 MidiDeviceBundle type=" + this.connectType + " ,name=" + this.deviceName);
        }
        Log.d("MidiConnector", "type=" + this.connectType + ", name=" + this.deviceName);
    }

    /**
     * A bundle over a raw transport (the serial port), without a MidiDevice: it sends through the
     * transport, and its light and handshake state live in the LightController.
     */
    public MidiDeviceBundle(MidiConnector owner, MidiConnection transport, String address) {
        // Fields not assigned here keep Java defaults (false, 0, null ports). These equal the
        // values the other constructor sets explicitly, so handshake and light state start the
        // same on both paths.
        this.owner = owner;
        this.lightEnabled = true;
        this.sendChannel = 5;
        this.noteOn = new int[128];
        this.noteColors = new int[128];
        this.midiDevice = null;
        this.deviceAddress = address;
        // Connect type and name come from the transport itself, because there is no MidiDeviceInfo
        // to read them from.
        this.connectType = transport.getConnectType();
        this.deviceName = transport.name();
        this.transport = transport;
        this.handshakeController = new LightController(transport);
    }

    /**
     * Does nothing useful on the raw path, which returns after logging. Input port 0 is the port
     * that sendMessage and sendHandshake write to, and output port 0 carries device data into a
     * MidiMessageParser feeding a DeviceMessageHandler keyed by connect type and address. A failed
     * open is only logged and leaves the field null, so isConnected reports false and queued sends
     * are dropped.
     */
    public final void openPorts() {
        if (this.midiDevice == null) {
            if (this.owner.logger != null) {
                this.owner.logger.onLog("MidiConnector2::MidiDeviceBundle::open device is null");
            }
            return;
        }
        this.inputPort = this.midiDevice.openInputPort(0);
        if (this.inputPort == null) {
            if (this.owner.logger != null) {
                this.owner.logger.onLog("MidiConnector2::MidiDeviceBundle::open openInputPort0 failed!");
            } else {
                Log.e("MidiConnector", "innerLogCallback is null");
            }
            Log.e("MidiConnector", "openInputPort 0 failed");
        } else {
            if (this.owner.logger != null) {
                this.owner.logger.onLog("MidiConnector2::MidiDeviceBundle::open openInputPort0 ok!");
            } else {
                Log.e("MidiConnector", "innerLogCallback is null");
            }
            Log.d("MidiConnector", "openInputPort 0 ok");
        }

        this.outputPort = this.midiDevice.openOutputPort(0);
        if (this.outputPort != null) {
            Log.e("MidiConnector", "openOutputPort 0 ok");
            if (this.owner.logger != null) {
                this.owner.logger.onLog("MidiConnector2::MidiDeviceBundle::open openOutputPort0 ok!");
            } else {
                Log.e("MidiConnector", "logCallback is null");
            }
            this.outputPort.connect(new MidiMessageParser(new DeviceMessageHandler(this.owner, this.connectType, this.deviceAddress), this.owner.logger));
        } else {
            Log.e("MidiConnector", "openOutputPort 0 failed");
            if (this.owner.logger != null) {
                this.owner.logger.onLog("MidiConnector2::MidiDeviceBundle::open openOutputPort0 failed!");
            } else {
                Log.e("MidiConnector", "innerlogCallback is null");
            }
        }
    }

    @Override
    public final void close() {
        if (this.owner.logger != null) {
            this.owner.logger.onLog("MidiConnector2::close");
        }
        if (this.lightSupported) {
            this.initLights();
        } else {
            this.turnOffKeyboard();
        }

        // The ports are released on the main handler after the queued light writes have run.
        this.owner.mainHandler.post(() -> {
            // Each close failure is printed and the field is still cleared, so a second close call
            // skips that port.
            if (this.inputPort != null) {
                try {
                    this.inputPort.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.inputPort = null;
            }
            if (this.outputPort != null) {
                try {
                    this.outputPort.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                this.outputPort = null;
            }
            if (this.midiDevice != null) {
                try {
                    this.midiDevice.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only Bluetooth clears midiDevice here. Because the check below reads midiDevice,
                // the transport is closed for Bluetooth and raw bundles but not for USB device
                // bundles.
                if (this.connectType == EConnectType.Ble) {
                    this.midiDevice = null;
                }
            }
            if (this.midiDevice == null) {
                this.transport.close();
            }
        });
    }

    /**
     * On the raw path the write is synchronous and the transport's result is returned. On the
     * MidiDevice path the write is queued on the main handler and true is returned at once, so
     * failures show only in logs and sendFailures.
     */
    public final boolean sendMessage(byte... msgs) {
        if (this.midiDevice == null) {
            return this.transport.send(msgs);
        }
        this.owner.mainHandler.post(() -> {
            try {
                // Drops the message when there is no input port, or when canSend is still false,
                // unless lights are supported over USB.
                if (inputPort == null || !canSend && !(lightSupported && connectType == EConnectType.Usb)) {
                    if (owner.logger != null) {
                        Log.i("MidiConnetor", "MidiDeviceBundle sendMessage:" + new BigInteger(1, msgs).toString(16) + ", inputPort=" + inputPort + ", canSend=" + canSend);
                        owner.logger.onLog("MidiConnetor2 MidiDeviceBundle sendMessage1:" + new BigInteger(1, msgs).toString(16) + ", inputPort=" + inputPort + ", canSend=" + canSend);
                    } else {
                        Log.i("MidiConnector", "sendMessage9 usb false222222");
                    }
                } else {
                    // Send in chunks of at most 18 bytes, keeping a short gap between writes
                    double maxChunkSize = 18;
                    // Example: 40 bytes gives ceil(40 / 18.0) = 3 chunks, covering [0,18), [18,36)
                    // and [36,40); the end index is clamped to the array length.
                    int chunkCount = (int) Math.ceil(msgs.length / maxChunkSize);

                    for (int chunk = 0; chunk < chunkCount; chunk++) {
                        int startIndex = (int) (chunk * maxChunkSize);
                        int endIndex = (int) (startIndex + maxChunkSize);
                        if (endIndex > msgs.length) {
                            endIndex = msgs.length;
                        }

                        byte[] toSend = Arrays.copyOfRange(msgs, startIndex, endIndex);

                        // The gap is 10 ms for Bluetooth and 1 ms otherwise. The thread sleeps
                        // only when the previous write falls within that window: a Bluetooth write
                        // at t=100 followed by one at t=104 (≤110) sleeps 10 ms. This blocks the
                        // main handler thread while it waits.
                        int delayMs = connectType == EConnectType.Ble ? 10 : 1;
                        if (System.currentTimeMillis() >= lastSendTime && System.currentTimeMillis() <= lastSendTime + delayMs) {
                            Thread.sleep(delayMs);
                        }

                        // inputPort is re-read for each chunk; if it is null, the remaining chunks
                        // of this message are skipped.
                        MidiReceiver receiver = inputPort;
                        if (receiver == null) {
                            break;
                        }
                        receiver.send(toSend, 0, endIndex - startIndex);
                        lastSendTime = System.currentTimeMillis();
                    }

                    owner.logger.onLog("MidiConnector2 MidiDeviceBundle sendMessage:" + new BigInteger(1, msgs).toString(16));
                    this.sendFailures = 0;
                }
            } catch (InterruptedException e) {
                Log.i("MidiConnector", "sendMessage10 InterruptedException = " + e.getMessage());
            } catch (IOException e) {
                if (owner.logger != null) {
                    this.owner.logger.onLog("MidiConnector2 IOException sendMessage, canSend => true, disconnect(" + deviceAddress + ")");
                }
                Log.i("MidiConnector", "MidiConnector IOException sendMessage11, canSend => true, disconnect(" + deviceAddress + "), e.getMessage =" + e.getMessage());
                e.printStackTrace();
                // Example: three queued sends that each throw bring the count to 3, which turns
                // canSend off and asks the owner to disconnect this address. A successful batch in
                // between resets the count.
                if (++this.sendFailures >= 3) {
                    this.canSend = false;

                    owner.disconnectDevice(deviceAddress);
                }
            } catch (Exception e2) {
                Log.i("MidiConnector", "sendMessage Exception12= " + e2.getMessage());
            }
        });
        return true;
    }

    /**
     * Runs only when the controller has not already enabled sending. After initMode, the raw path
     * adopts the controller's results, and responded mirrors canSend so that pending probes stop
     * resending.
     */
    public final void applyDefaultHandshake() {
        if (!handshakeController.sendEnabled) {
            handshakeController.initMode();
            if (this.midiDevice == null) {
                lightSupported = handshakeController.active;
                lightType = handshakeController.mode;
                canSend = handshakeController.sendEnabled;
                responded = canSend;
            }
            if (this.owner.logger != null) {
                this.owner.logger.onLog("MidiConnector2::MidiDeviceBundle raw transport default handshake fallback");
            }
        }
    }

    public final void startHandshake() {
        if (this.midiDevice == null) {
            handshakeController.sendEnabled = false;
            handshakeController.ready = false;
            // The raw path resets the controller each time. A transport named "Serial MIDI" is
            // preset to mode 3 with sending enabled, so the later applyDefaultHandshake skips
            // initMode for it.
            if ("Serial MIDI".equals(handshakeController.serial.name())) {
                handshakeController.mode = 3;
                handshakeController.sendEnabled = true;
            }
        }
        if (this.owner.logger != null) {
            this.owner.logger.onLog("MidiConnector2::MidiDeviceBundle name=" + this.deviceName + " handshake 1 hasHandshake=" + this.hasHandshake + ", lightEnabled=" + this.lightEnabled + ", canSend=" + this.canSend + ", disabled=" + this.disabled);
        }
        // A repeated call schedules no probes; it only forces canSend on after 3.5 s.
        if (this.hasHandshake) {
            this.owner.mainHandler.postDelayed(() -> {
                if (MidiDeviceBundle.this.owner.logger != null && !MidiDeviceBundle.this.canSend) {
                    MidiDeviceBundle.this.owner.logger.onLog("MidiConnector2::MidiDeviceBundle handshake 2 hasHandshake=" + MidiDeviceBundle.this.hasHandshake + ", lightEnabled=" + MidiDeviceBundle.this.lightEnabled + ", canSend=" + MidiDeviceBundle.this.canSend + ", disabled=" + MidiDeviceBundle.this.disabled);
                    canSend = true;
                }
                canSend = true;
            }, 3500L);
            return;
        }
        this.hasHandshake = true;
        // Devices whose names match this list get lights turned back on, so they take the probe
        // path below.
        if (!this.lightEnabled && this.deviceName != null) {
            if (this.deviceName.contains("PopuPiano") || this.deviceName.contains("Popupiano") || this.deviceName.contains("PartyKeys") || this.deviceName.contains("PartyStudio")) {
                this.lightEnabled = true;
            }
        }
        // With lights off no probe is sent; sending is simply enabled after 3.5 s.
        if (!this.lightEnabled) {
            this.owner.mainHandler.postDelayed(() -> {
                if (owner.logger != null && !canSend) {
                    owner.logger.onLog("MidiConnector2::MidiDeviceBundle handshake 3 hasHandshake=" + MidiDeviceBundle.this.hasHandshake + ", lightEnabled=" + MidiDeviceBundle.this.lightEnabled + ", canSend=" + canSend + ", disabled=" + MidiDeviceBundle.this.disabled);
                    canSend = true;
                }

                canSend = true;
            }, 3500L);
            return;
        }
        // From here canSend stays false until a probe sees responded or a branch forces it on.
        this.canSend = false;
        this.responded = false;
        boolean isPopuPiano = this.deviceName != null && (this.deviceName.contains("PopuPiano") || this.deviceName.contains("Popupiano"));
        int baseDelay;
        // The raw path and the first name pair get one probe after 2500 ms (500 ms over USB).
        // canSend turns on only if responded was already set by then. Name-matched devices stop
        // here; the raw path continues with a base delay of 2300 ms so it also gets the general
        // probes.
        if (this.midiDevice == null || this.deviceName != null && (this.deviceName.contains("PopuPiano") || this.deviceName.contains("Popupiano"))) {
            this.owner.mainHandler.postDelayed(() -> {
                if (MidiDeviceBundle.this.responded) {
                    MidiDeviceBundle.this.canSend = true;
                } else {
                    MidiDeviceBundle.this.sendHandshake((byte) -16, (byte) 3, (byte) 10, (byte) 0, (byte) 0, (byte) -9);
                }
                MidiDeviceBundle.this.owner.logger.onLog("MidiConnector2::MidiDeviceBundle handshake PopuPiano hasHandshake=" + MidiDeviceBundle.this.hasHandshake + ", lightEnabled=" + MidiDeviceBundle.this.lightEnabled + ", canSend=" + MidiDeviceBundle.this.canSend + ", disabled=" + MidiDeviceBundle.this.disabled + ", name=" + MidiDeviceBundle.this.deviceName);
            }, this.connectType != EConnectType.Usb ? 2500L : 500L);
            if (isPopuPiano) {
                return;
            }
            baseDelay = 2300;
        } else if (this.deviceName != null && (this.deviceName.contains("PartyKeys") || this.deviceName.contains("PartyStudio"))) {
            this.owner.mainHandler.postDelayed(() -> {
                if (!responded) {
                    sendHandshake((byte) -16, (byte) 127, (byte) 48, (byte) 127, (byte) 127, (byte) 32, (byte) 0, (byte) 1, (byte) -9);
                } else {
                    canSend = true;
                }
                owner.logger.onLog("MidiConnector2::MidiDeviceBundle handshake PartyKeys hasHandshake=" + hasHandshake + ", lightEnabled=" + lightEnabled + ", canSend=" + canSend + ", disabled=" + disabled + ", name=" + deviceName);
            }, connectType != EConnectType.Usb ? 2500L : 500L);
            owner.mainHandler.postDelayed(() -> {
                sendHandshake((byte) -16, (byte) 127, (byte) 48, (byte) 127, (byte) 127, (byte) 32, (byte) 0, (byte) 15, (byte) 5, (byte) -9);
                lightType = 7;
                responded = true;
                canSend = true;
                lightSupported = true;
            }, this.connectType != EConnectType.Usb ? 3000L : 1000L);
            return;
        } else if (this.deviceName != null && this.deviceName.equals("小小笛")) {
            this.owner.mainHandler.postDelayed(() -> owner.logger.onLog("MidiConnector2::MidiDeviceBundle handshake 小小笛 hasHandshake=" + hasHandshake + ", lightEnabled=" + lightEnabled + ", canSend=" + canSend + ", disabled=" + disabled + ", name=" + deviceName),
                    connectType != EConnectType.Usb ? 2500L : 500L);
            return;
        } else if (this.deviceName != null && this.deviceName.equals("LD MIDI-0004")) {
            this.owner.mainHandler.postDelayed(() -> {
                if (!responded) {
                    sendHandshake((byte) -16, (byte) 0, (byte) 103, (byte) 101, (byte) 116, (byte) 0x01, (byte) 0x06, (byte) 0x00, (byte) -9);
                } else {
                    canSend = true;
                }
                canSend = true;
                owner.logger.onLog("MidiConnector2::MidiDeviceBundle handshake LongDi hasHandshake=" + hasHandshake + ", lightEnabled=" + lightEnabled + ", canSend=" + canSend + ", disabled=" + disabled + ", name=" + deviceName);
            }, connectType != EConnectType.Usb ? 2500L : 500L);
            return;
        } else if (this.connectType == EConnectType.Usb) {
            owner.logger.onLog("MidiConnector2 handshake 特伦斯智慧钢琴: UTECK Digital Piano in 500ms");
            baseDelay = 500;
        } else {
            baseDelay = 2300;
        }

        // These names set lightType 6 up front, which initLights then uses. They get up to three
        // probes at 1, 2 and 3 s after the call. The first probe that sees responded enables
        // canSend and ends the chain; if the third probe goes unanswered, canSend stays false.
        if (this.deviceName != null && (this.deviceName.startsWith("J-") || this.deviceName.contains("T11") || this.deviceName.contains("SLL"))) {
            // Retry the handshake up to three times, one second apart
            this.lightType = 6;
            this.owner.mainHandler.postDelayed(() -> {
                owner.logger.onLog("MidiConnector2::MidiDeviceBundle handshake 电吹管 hasHandshake=" + hasHandshake + ", lightEnabled=" + lightEnabled + ", canSend=" + canSend + ", disabled=" + disabled);
                if (!responded) {
                    sendHandshake((byte) -16, (byte) 67, (byte) 67, (byte) 1, (byte) -9);
                    owner.mainHandler.postDelayed(() -> {
                        owner.logger.onLog("MidiConnector2::MidiDeviceBundle handshake 电吹管1 hasHandshake=" + hasHandshake + ", lightEnabled=" + lightEnabled + ", canSend=" + canSend + ", disabled=" + disabled);
                        if (!responded) {
                            sendHandshake((byte) -16, (byte) 67, (byte) 67, (byte) 1, (byte) -9);
                            owner.mainHandler.postDelayed(() -> {
                                owner.logger.onLog("MidiConnector2::MidiDeviceBundle handshake 电吹管2 hasHandshake=" + hasHandshake + ", lightEnabled=" + lightEnabled + ", canSend=" + canSend + ", disabled=" + disabled);
                                if (!responded) {
                                    sendHandshake((byte) -16, (byte) 67, (byte) 67, (byte) 1, (byte) -9);
                                } else {
                                    canSend = true;
                                }
                            }, 1000);
                        } else {
                            canSend = true;
                        }
                    }, 1000);
                } else {
                    canSend = true;
                }
            }, (long) 1000);
            return;
        }

        // General schedule: probes at base+500, base+1000 and base+1500, and, for the raw path,
        // the fallback at base+2000. For USB that is 1000, 1500 and 2000 ms; for the raw path,
        // 2800, 3300, 3800 and 4300 ms.
        int delay = baseDelay + 500;
        this.owner.mainHandler.postDelayed(() -> {

            if (!responded) {
                sendHandshake((byte) -16, (byte) 1, (byte) 127, (byte) -9);
            } else {
                canSend = true;
            }

            owner.logger.onLog("MidiConnector2::MidiDeviceBundle handshake 4.2 hasHandshake=" + hasHandshake + ", lightEnabled=" + lightEnabled + ", canSend=" + canSend + ", disabled=" + disabled);

        }, delay);
        delay += 500;

        this.owner.mainHandler.postDelayed(() -> {
            if (!responded) {
                sendHandshake((byte) -16, (byte) 80, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) -9);
            } else {
                canSend = true;
            }

            owner.logger.onLog("MidiConnector2::MidiDeviceBundle handshake 5 hasHandshake=" + hasHandshake + ", lightEnabled=" + lightEnabled + ", canSend=" + canSend + ", disabled=" + disabled);
        }, delay);

        this.owner.mainHandler.postDelayed(() -> {
            if (!responded) {
                sendHandshake((byte) -16, (byte) 15, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) -9);
            } else {
                canSend = true;
            }

            if (owner.logger != null) {
                owner.logger.onLog("MidiConnector2::MidiDeviceBundle handshake 6 hasHandshake=" + hasHandshake + ", lightEnabled=" + lightEnabled + ", canSend=" + canSend + ", disabled=" + disabled);
            }
        }, delay + 500);

        delay += 1000;

        // The raw path falls back to the controller's default handshake after the last probe has
        // had its turn.
        if (this.midiDevice == null) {
            this.owner.mainHandler.postDelayed(this::applyDefaultHandshake, delay);
        }

        this.hasHandshake = true;
    }

    /**
     * Sends one fixed 45-byte message through sendMessage, so it is subject to the canSend gate
     * and split into chunks of 18, 18 and 9 bytes. It differs from the message in
     * setupPopupianoPalette only in its second byte.
     */
    public final void setupPopupianoPalette24() {
        if (this.owner.logger != null) {
            this.owner.logger.onLog("MidiConnector2 setupPopupianoPalette24");
        }

        this.sendMessage((byte) -16, (byte) 4, (byte) 30, (byte) 13, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 38, (byte) 0, (byte) 0, (byte) 38, (byte) 1, (byte) 0, (byte) 38, (byte) 6, (byte) 0, (byte) 38, (byte) 14, (byte) 0, (byte) 38, (byte) 25, (byte) 0, (byte) 23, (byte) 38, (byte) 2, (byte) 4, (byte) 38, (byte) 9, (byte) 5, (byte) 38, (byte) 28, (byte) 2, (byte) 14, (byte) 38, (byte) 0, (byte) 0, (byte) 37, (byte) 8, (byte) 5, (byte) 30, (byte) 22, (byte) 0, (byte) 38, (byte) -9);
    }

    /**
     * The raw path only resets the controller. With lights disabled nothing is sent and the note
     * arrays are kept.
     */
    public final void initLights() {
        if (this.midiDevice == null) {
            handshakeController.reset();
            return;
        }
        if (!this.lightEnabled) {
            return;
        }

        if (this.owner.logger != null) {
            this.owner.logger.onLog("MidiConnector2 initLights lightType=" + this.lightType);
        }

        // If any key is lit and the owner's cached flag (the one reLightKeyboard checks) is set,
        // the current lights are resent instead of cleared. Otherwise the scan stops at the first
        // lit key and falls through to the reset.
        for (int i = 0; i < 128; ++i) {
            if (this.noteOn[i] != 0) {
                if (this.owner.popuPianoCached) {
                    this.reLightKeyboard();
                    return;
                }
                break;
            }
        }

        Arrays.fill(noteOn, 0);
        Arrays.fill(noteColors, 0);
        // lightType picks the reset message: 0, 1, 5 and unknown values share one message. Type 4
        // also sets the owner's lightsPending to false and lightsReset to true, which
        // turnOffKeyboard reads.
        switch (this.lightType) {
            case 1:
                this.sendMessage((byte) -16, (byte) 1, (byte) 16, (byte) -9);
                break;
            case 2:
                this.sendMessage((byte) -16, (byte) 77, (byte) 79, (byte) 79, (byte) 69, (byte) 0, (byte) 15, (byte) -9);
                this.sendMessage((byte) -16, (byte) 77, (byte) 79, (byte) 79, (byte) 69, (byte) 0, (byte) 31, (byte) -9);
                break;
            case 3:
                this.sendMessage((byte) -16, (byte) 77, (byte) 76, (byte) 78, (byte) 69, (byte) 0, (byte) 17, (byte) -9);
                break;
            case 4:
                this.sendMessage((byte) -16, (byte) 3, (byte) 31, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8, (byte) 9, (byte) 10, (byte) 11, (byte) 12, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8, (byte) 9, (byte) 10, (byte) 11, (byte) 12, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) -9);
                this.sendMessage((byte) -16, (byte) 4, (byte) 31, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8, (byte) 9, (byte) 10, (byte) 11, (byte) 12, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8, (byte) 9, (byte) 10, (byte) 11, (byte) 12, (byte) -9);
                this.owner.lightsPending = false;
                this.owner.lightsReset = true;
                break;
            case 5:
            default:
                this.sendMessage((byte) -16, (byte) 1, (byte) 16, (byte) -9);
                break;
            case 6:
                this.sendMessage((byte) -16, (byte) 67, (byte) 67, (byte) 35, (byte) 0, (byte) 0, (byte) 0, (byte) -9);
        }
    }

    /**
     * The raw path delegates to the controller. Without light support this falls back to
     * initLights, and lightType 7 uses a single dedicated message.
     */
    public final void turnOffKeyboard() {
        if (this.midiDevice == null) {
            handshakeController.turnOffLights();
            return;
        }
        if (this.lightSupported) {
            if (this.lightType == 7) {
                this.owner.logger.onLog("MidiConnector2 turnOffKeyboard, lightType=" + this.lightType + ", lightEnabled=" + this.lightEnabled);
                sendMessage((byte) -16, (byte) 5, (byte) 48, (byte) 127, (byte) 127, (byte) 32, (byte) 0, (byte) 113, (byte) 0, (byte) -9);
                return;
            }
            boolean all_off = true;
            for (int i = 0; i < 128; ++i) {
                if (this.noteOn[i] != 0) {
                    all_off = false;
                    break;
                }
            }
            this.owner.logger.onLog("MidiConnector2 turnOffKeyboard, lightType=" + this.lightType + ", lightEnabled=" + this.lightEnabled + ", all_off=" + all_off + ", light_turned_off=" + this.owner.lightsPending);
            // Skipped when no key is lit and the owner already has lightsPending set, which avoids
            // resending the off messages on repeated calls.
            if (all_off && this.owner.lightsPending) {
                return;
            }
            sendMessage((byte) -16, (byte) 3, (byte) 26, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) -9);
            sendMessage((byte) -16, (byte) 4, (byte) 26, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) -9);
            // Only noteOn is cleared; noteColors keeps the last colors. lightsPending records that
            // the off messages went out.
            Arrays.fill(noteOn, 0);
            this.owner.lightsPending = true;
        } else {
            this.initLights();
        }
    }

    /**
     * Resends the stored key lights only when the owner's cached flag is set; otherwise it just
     * logs.
     */
    public final void reLightKeyboard() {
        if (this.owner.popuPianoCached) {
            final int keyboard_note_min_without_shift = 48;
            final int keyboard_note_max_without_shift = 64 + 12;
            final int left_note_min_without_shift = 24;
            final int left_note_max_without_shift = 36 + 11;
            final int keyboard24_note_min_without_shift = 60;
            final int keyboard24_note_max_without_shift = 76 + 12;
            final int left24_note_min_without_shift = 36;
            final int left24_note_max_without_shift = 48 + 11;
            int keyboard_note_min, keyboard_note_max, left_note_min, left_note_max;
            // The ranges must stay inside 0..127. octaveShift 4 gives a keyboard range of 0..28,
            // while -5 would give a maximum of 136, beyond the end of noteOn.
            keyboard_note_min = keyboard_note_min_without_shift - this.octaveShift * 12;
            keyboard_note_max = keyboard_note_max_without_shift - this.octaveShift * 12;
            left_note_min = left_note_min_without_shift - this.octaveShift * 12;
            left_note_max = left_note_max_without_shift - this.octaveShift * 12;
            if (this.keyboard24Connected) {
                keyboard_note_min = keyboard24_note_min_without_shift - this.octaveShift * 12;
                keyboard_note_max = keyboard24_note_max_without_shift - this.octaveShift * 12;
                left_note_min = left24_note_min_without_shift - this.octaveShift * 12;
                left_note_max = left24_note_max_without_shift - this.octaveShift * 12;
            }

            if (this.owner.logger != null) {
                this.owner.logger.onLog("MidiConnector2 reLightKeyboard, octave_shift=" + this.octaveShift + ", keyboard24_connected=" + this.keyboard24Connected + ", pads_connected=" + this.padsConnected + ", keyboard_note_min=" + keyboard_note_min + ", keyboard_note_max=" + keyboard_note_max + ", left_note_min=" + left_note_min + ", left_note_max=" + left_note_max);
            }

            // Without the second keyboard or pads, the left range is set to -1, which also blocks
            // the second message below.
            if (!this.keyboard24Connected && !this.padsConnected) {
                left_note_min = -1;
                left_note_max = -1;
            }

            // The table is 63 bytes long. The loop overwrites only the odd indices 5..61 (one per
            // key of the 29-key range) and leaves the other bytes as listed.
            byte[] sent_bytes = new byte[]{(byte) -16, (byte) 3, (byte) 32, (byte) 29, (byte) 0, (byte) 1, (byte) 1, (byte) 2, (byte) 2, (byte) 3, (byte) 3, (byte) 4, (byte) 4, (byte) 5, (byte) 5, (byte) 6, (byte) 6, (byte) 7, (byte) 7, (byte) 8, (byte) 8, (byte) 9, (byte) 9, (byte) 10, (byte) 10, (byte) 11, (byte) 11, (byte) 12, (byte) 12, (byte) 1, (byte) 13, (byte) 2, (byte) 14, (byte) 3, (byte) 15, (byte) 4, (byte) 16, (byte) 5, (byte) 17, (byte) 6, (byte) 18, (byte) 7, (byte) 19, (byte) 8, (byte) 20, (byte) 9, (byte) 21, (byte) 10, (byte) 22, (byte) 11, (byte) 23, (byte) 12, (byte) 24, (byte) 1, (byte) 25, (byte) 2, (byte) 26, (byte) 3, (byte) 27, (byte) 4, (byte) 28, (byte) 5, (byte) -9};

            for (int i = keyboard_note_min; i <= keyboard_note_max; ++i) {
                // The value is 0 for an unlit key; otherwise it is 1 for an even color and 6 for
                // an odd one. For example, color 3 gives 3 % 2 * 5 + 1 = 6.
                sent_bytes[(i - keyboard_note_min) * 2 + 5] = (byte) (this.noteOn[i] > 0 ? this.noteColors[i] % 2 * 5 + 1 : 0);
            }

            this.sendMessage(sent_bytes);
            // The second 53-byte table covers the 24 keys of the left range, writing odd indices
            // 5..51. It is sent only with the second keyboard connected and the range inside
            // 0..127.
            if (this.keyboard24Connected && left_note_min >= 0 && (double) (left_note_max) < 128) {
                sent_bytes = new byte[]{(byte) -16, (byte) 4, (byte) 32, (byte) 24, (byte) 0, (byte) 1, (byte) 1, (byte) 2, (byte) 2, (byte) 3, (byte) 3, (byte) 4, (byte) 4, (byte) 5, (byte) 5, (byte) 6, (byte) 6, (byte) 7, (byte) 7, (byte) 8, (byte) 8, (byte) 9, (byte) 9, (byte) 10, (byte) 10, (byte) 11, (byte) 11, (byte) 12, (byte) 12, (byte) 1, (byte) 13, (byte) 2, (byte) 14, (byte) 3, (byte) 15, (byte) 4, (byte) 16, (byte) 5, (byte) 17, (byte) 6, (byte) 18, (byte) 7, (byte) 19, (byte) 8, (byte) 20, (byte) 9, (byte) 21, (byte) 10, (byte) 22, (byte) 11, (byte) 23, (byte) 12, (byte) -9};

                for (int i = left_note_min; i <= left_note_max; ++i) {
                    sent_bytes[(i - left_note_min) * 2 + 5] = (byte) (this.noteOn[i] > 0 ? this.noteColors[i] % 2 * 5 + 1 : 0);
                }

                this.sendMessage(sent_bytes);
            }

        } else {
            if (this.owner.logger != null) {
                this.owner.logger.onLog("MidiConnector2 reLightKeyboard, but is not PopuPiano, lightType=" + this.lightType + ", lightEnabled=" + this.lightEnabled);
            }
        }
    }

    /**
     * Resets octaveShift to 0 before sending, so later reLightKeyboard ranges use the unshifted
     * bounds. The last data byte of the final messages equals that unshifted lower bound: 60 with
     * the second keyboard, 48 without.
     */
    public static void initPopupianoOctave(MidiDeviceBundle mdb) {
        if (mdb.owner.logger != null) {
            mdb.owner.logger.onLog("MidiConnector2 initPopupianoOctave, _keyboard24_connected=" + mdb.keyboard24Connected);
        }

        mdb.octaveShift = 0;
        mdb.sendMessage((byte) -16, (byte) 3, (byte) 28, (byte) 1, (byte) 0, (byte) -9);
        if (mdb.keyboard24Connected) {
            mdb.sendMessage((byte) -16, (byte) 4, (byte) 28, (byte) 1, (byte) 0, (byte) -9);
            mdb.sendMessage((byte) -16, (byte) 3, (byte) 29, (byte) 1, (byte) 60, (byte) -9);
            mdb.sendMessage((byte) -16, (byte) 4, (byte) 29, (byte) 1, (byte) 60, (byte) -9);
        } else {
            mdb.sendMessage((byte) -16, (byte) 3, (byte) 29, (byte) 1, (byte) 48, (byte) -9);
        }
    }

    /**
     * Unlike sendMessage, the raw path goes through the controller's sendRaw rather than directly
     * through the transport; the device path is queued and gated as usual.
     */
    public final void sendBytes(byte[] bytes) {
        if (this.midiDevice == null) {
            handshakeController.sendRaw(bytes);
        } else {
            this.sendMessage(bytes);
        }
    }

    /**
     * Keeps the controller flag in step, because sendHandshake reads the controller's copy on the
     * raw path.
     */
    public final void setLightEnabled(boolean enabled) {
        this.lightEnabled = enabled;
        handshakeController.enabled = enabled;
    }

    /**
     * The raw path asks the transport; a MidiDevice bundle counts as connected only when both
     * ports opened.
     */
    public final boolean isConnected() {
        return this.midiDevice == null ? transport.connected() : this.inputPort != null && this.outputPort != null;
    }

    /**
     * Writes immediately on the calling thread and bypasses the canSend gate and chunking. The
     * probes need this because canSend is false while they run. On the raw path it sends only when
     * lights are enabled or the transport is USB, and it logs only a successful send. An
     * IOException here is only logged and does not count toward sendFailures.
     */
    public final void sendHandshake(byte... msgs) {
        if (this.midiDevice == null) {
            if (handshakeController.enabled || handshakeController.serial.getConnectType() == EConnectType.Usb) {
                if (handshakeController.serial.send(msgs) && this.owner.logger != null) {
                    this.owner.logger.onLog("MidiConnector2 MidiDeviceBundle sendMessage:handshake:" + new BigInteger(1, msgs).toString(16));
                }
            }
            return;
        }
        try {
            if (this.inputPort != null) {
                this.inputPort.send(msgs, 0, msgs.length);
                if (this.owner.logger != null) {
                    this.owner.logger.onLog("MidiConnector2 MidiDeviceBundle sendMessage:handshake:" + new BigInteger(1, msgs).toString(16));
                } else {
                    Log.i("MidiConnector", "sendMessage:handshake:" + new BigInteger(1, msgs).toString(16));
                }
            }
        } catch (IOException e) {
            if (this.owner.logger != null) {
                this.owner.logger.onLog("MidiConnector2 IOException sendHandshakeMessage");
            }
            e.printStackTrace();
        }
    }

    /**
     * Queues the variant whose second byte is 3 and then the variant whose second byte is 4. Both
     * go through the same handler queue, so they are sent in that order, each split into 18-byte
     * chunks.
     */
    public static void setupPopupianoPalette(MidiDeviceBundle mdb) {
        if (mdb.owner.logger != null) {
            mdb.owner.logger.onLog("MidiConnector2 setupPopupianoPalette");
        }

        mdb.sendMessage((byte) -16, (byte) 3, (byte) 30, (byte) 13, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 38, (byte) 0, (byte) 0, (byte) 38, (byte) 1, (byte) 0, (byte) 38, (byte) 6, (byte) 0, (byte) 38, (byte) 14, (byte) 0, (byte) 38, (byte) 25, (byte) 0, (byte) 23, (byte) 38, (byte) 2, (byte) 4, (byte) 38, (byte) 9, (byte) 5, (byte) 38, (byte) 28, (byte) 2, (byte) 14, (byte) 38, (byte) 0, (byte) 0, (byte) 37, (byte) 8, (byte) 5, (byte) 30, (byte) 22, (byte) 0, (byte) 38, (byte) -9);
        mdb.setupPopupianoPalette24();
    }
}
