/*
 * Turns two 128-entry tables, velocity and colour indexed by MIDI note number, into light frames.
 * Every frame goes straight to the transport through sendRaw's gate. reset and turnOffLights clear
 * the keys, each choosing a frame by mode. sendNoteLights and lightRow rebuild the rows of units
 * 0x03 and 0x04 from the tables, shifted by octaveOffset. Apart from initMode, only reset
 * (disabled, cleared) and turnOffLights (cleared) change the flags here.
 */
package renrevel.library.midiconnector;

import java.util.Arrays;

/**
 * Light and handshake state of a bundle that has no MidiDevice (the raw transport). It is the
 * raw-transport twin of MidiDeviceBundle's light methods, with the same messages, and writes to the
 * transport directly.
 */
public final class LightController {
    public final MidiConnection serial;
    /** Light type, as MidiDeviceBundle.lightType. */
    public int mode;
    /** The device supports lights (MidiDeviceBundle.lightSupported). */
    public boolean active;
    /** Messages may be sent (MidiDeviceBundle.canSend). */
    public boolean sendEnabled;
    /** The device answered the handshake (MidiDeviceBundle.responded). */
    public boolean ready;
    /** Lights are switched on (MidiDeviceBundle.lightEnabled). */
    public boolean enabled = true;
    /** A full turn-off is due on the next light event (MidiConnector.lightsReset). */
    public boolean disabled;
    /** The octave changed, so the next light event relights the keys (MidiConnector.octaveChanged). */
    public boolean extendedMode;
    /** The keys were turned off and none is lit since (MidiConnector.lightsPending). */
    public boolean cleared;
    /** The 24-key unit is attached. */
    public boolean highRange;
    /** The pads are attached. */
    public boolean lowRange;
    public int octaveOffset;
    public final int[] noteVelocities = new int[128];
    public final int[] noteColors = new int[128];

    public LightController(MidiConnection transport) {
        this.serial = transport;
    }

    /**
     * Each int keeps only its low 8 bits, so 0xF0 and 0xF7 fit in a signed byte.
     */
    public static byte[] toBytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; ++i) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * The same gate as MidiDeviceBundle.sendMessage: sending is enabled, or the device has lights
     * and the link is USB.
     */
    public boolean sendRaw(byte[] data) {
        // A refused send returns false without touching the transport. The methods below ignore
        // the result.
        if (!sendEnabled && !(active && serial.getConnectType() == EConnectType.Usb)) {
            return false;
        }
        return serial.send(data);
    }

    /**
     * The default handshake result when no reply came: no light protocol, sending allowed.
     */
    public void initMode() {
        mode = 0;
        active = false;
        sendEnabled = true;
        ready = true;
    }

    /**
     * As MidiDeviceBundle.initLights.
     */
    public void reset() {
        // With lights switched off, neither the tables nor the device are touched.
        if (!enabled) return;
        // Looks for any lit note. With light support, a lit note means the keys are relit and the
        // method returns without clearing; without it, the keys are cleared as if nothing were
        // lit.
        for (int i = 0; i < 128; ++i) {
            if (noteVelocities[i] != 0) {
                if (active) {
                    sendNoteLights();
                    return;
                }
                break;
            }
        }
        Arrays.fill(noteVelocities, 0);
        Arrays.fill(noteColors, 0);
        // Each mode has its own clear frame. Any unlisted mode, including 0 from initMode, gets
        // the four-byte default.
        switch (mode) {
            case 2:
                sendRaw(toBytes(0xF0, 0x4D, 0x4F, 0x4F, 0x45, 0x00, 0x0F, 0xF7));
                sendRaw(toBytes(0xF0, 0x4D, 0x4F, 0x4F, 0x45, 0x00, 0x1F, 0xF7));
                break;
            case 3:
                sendRaw(toBytes(0xF0, 0x4D, 0x4C, 0x4E, 0x45, 0x00, 0x11, 0xF7));
                break;
            case 4:
                sendRaw(palette(0x03, 29));
                sendRaw(palette(0x04, 24));
                // Mode 4 also sets disabled and marks the keys as not cleared.
                cleared = false;
                disabled = true;
                break;
            case 6:
                sendRaw(toBytes(0xF0, 0x43, 0x43, 0x23, 0x00, 0x00, 0x00, 0xF7));
                break;
            default:
                sendRaw(toBytes(0xF0, 0x01, 0x10, 0xF7));
                break;
        }
    }

    /**
     * As MidiDeviceBundle.turnOffKeyboard.
     */
    public void turnOffLights() {
        // Without light support, turning off falls back to reset.
        if (!active) {
            reset();
            return;
        }
        // Mode 7 sends one fixed frame and leaves the tables as they are.
        if (mode == 7) {
            sendRaw(toBytes(0xF0, 0x05, 0x30, 0x7F, 0x7F, 0x20, 0x00, 0x71, 0x00, 0xF7));
            return;
        }
        boolean allOff = true;
        for (int i = 0; i < 128; ++i) {
            if (noteVelocities[i] != 0) {
                allOff = false;
                break;
            }
        }
        // Nothing lit and already cleared means the zero rows went out before, so repeated calls
        // send nothing.
        if (allOff && cleared) return;
        // These are zero-filled rows of fixed size for units 0x03 and 0x04: 15 and 12 zero bytes
        // between the three-byte header and F7.
        byte[] main = new byte[19];
        main[0] = (byte) 0xF0;
        main[1] = 0x03;
        main[2] = 0x1A;
        main[18] = (byte) 0xF7;
        byte[] left = new byte[16];
        left[0] = (byte) 0xF0;
        left[1] = 0x04;
        left[2] = 0x1A;
        left[15] = (byte) 0xF7;
        sendRaw(main);
        sendRaw(left);
        // Only the velocities are cleared; the colours stay for the next lighting.
        Arrays.fill(noteVelocities, 0);
        cleared = true;
    }

    /**
     * As MidiDeviceBundle.reLightKeyboard: one message for the keyboard and, with the 24-key unit,
     * one for the left range, both shifted down 12 notes per octave step.
     */
    public void sendNoteLights() {
        if (!active) return;
        // Example: octaveOffset 1 without the 24-key unit gives keyboard notes 36..64. With the
        // unit and offset 0, the keyboard is 60..88 and the left range 36..59.
        int shift = octaveOffset * 12;
        int keyboardMin = (highRange ? 60 : 48) - shift;
        int leftMin = (highRange ? 36 : 24) - shift;
        int leftMax = leftMin + 23;
        // With neither attachment, the left range is marked absent.
        if (!highRange && !lowRange) {
            leftMin = -1;
            leftMax = -1;
        }
        sendRaw(lightRow(0x03, keyboardMin, 29));
        // The left row is sent only with the 24-key unit, and only when its 24 notes fit in
        // 0..127.
        if (highRange && leftMin >= 0 && leftMax < 128) {
            sendRaw(lightRow(0x04, leftMin, 24));
        }
    }

    /** F0 unit 20 count, then (slot, light) for each key from min, F7. Light is 0, 1 or 6. */
    private byte[] lightRow(int unit, int min, int count) {
        // Length is count * 2 + 5: four header bytes, a pair per key and F7. A lit note's colour
        // picks its light: even colours give 1 and odd give 6, while an unlit note gives 0.
        byte[] bytes = new byte[count * 2 + 5];
        bytes[0] = (byte) 0xF0;
        bytes[1] = (byte) unit;
        bytes[2] = 0x20;
        bytes[3] = (byte) count;
        for (int k = 0; k < count; ++k) {
            int note = min + k;
            bytes[4 + k * 2] = (byte) k;
            bytes[5 + k * 2] = (byte) (noteVelocities[note] > 0 ? noteColors[note] % 2 * 5 + 1 : 0);
        }
        bytes[bytes.length - 1] = (byte) 0xF7;
        return bytes;
    }

    /** F0 unit 1F, then the colours 1..12 over and over for count keys, F7. */
    private static byte[] palette(int unit, int count) {
        // Example: 29 keys give colours 1..12, 1..12, 1..5 in a 33-byte frame.
        byte[] bytes = new byte[count + 4];
        bytes[0] = (byte) 0xF0;
        bytes[1] = (byte) unit;
        bytes[2] = 0x1F;
        for (int k = 0; k < count; ++k) {
            bytes[3 + k] = (byte) (k % 12 + 1);
        }
        bytes[bytes.length - 1] = (byte) 0xF7;
        return bytes;
    }
}
