/*
 * Turns raw MIDI bytes from Android into whole messages for a DeviceMessageHandler, keeping state
 * across onSend calls so that a message split between calls is completed later. Channel and
 * system-common messages are assembled in buffer with running status, real-time bytes are passed
 * on at once, and SysEx bytes gather in pendingSysex through keepSysexPart until F7 closes them.
 * Each received array is first logged in hex.
 */
package renrevel.library.midiconnector;

import android.media.midi.MidiReceiver;
import android.util.Log;

import java.math.BigInteger;
import java.util.Arrays;

public class MidiMessageParser extends MidiReceiver {
    public final ILogCallback logger;
    public final DeviceMessageHandler target;
    /**
     * Holds the status byte and up to three data bytes of the message being assembled.
     */
    public final byte[] buffer = new byte[4];
    /**
     * Lengths for 0xF0 to 0xFF, indexed by the low nibble; for example F2 maps to 3.
     */
    public final int[] systemLengths = new int[]{1, 2, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    public int dataIndex = 0;
    /**
     * Lengths for 0x80 to 0xE0, indexed by the high nibble minus 8: 0xC0 and 0xD0 take 2 bytes,
     * the others 3.
     */
    public final int[] channelLengths = new int[]{3, 3, 3, 3, 2, 2, 3};
    public int remaining = 0;
    /**
     * Last channel status, copied into buffer[0] when a message completes; it is 0 after a
     * system-common status, so buffer[0] keeps that status.
     */
    public byte runningStatus = 0;
    public byte[] pendingSysex = null;
    public boolean inSysex = false;

    public MidiMessageParser(DeviceMessageHandler dest, LogForwarder logging) {
        this.target = dest;
        this.logger = logging;
    }

    public int messageLength(byte status) {
        int s = status & 0xff;

        if (s >= 0xf0) {
            return systemLengths[status & 0x0f];
        }

        if (s >= 0x80) {
            // For example 0x93 gives index 1 and length 3, and 0xC5 gives index 4 and length 2; a
            // data byte below 0x80 returns 0.
            return channelLengths[(s >> 4) - 0x08];
        }

        return 0;
    }

    @Override
    public void onSend(byte[] data, int offset, int count, long timestamp) {
        int endIndex;
        int startIndex;

        if (logger != null) {
            logger.onLog("MidiConnector receive original message:" + new BigInteger(1, data).toString(16) + ",offset:" + offset + ",count:" + count);
        } else {
            Log.i("MidiConnector", "receive original message:" + new BigInteger(1, data).toString(16) + ",offset:" + offset + ",count:" + count);
        }

        if (offset > 0) {
            if (logger != null) {
                logger.onLog("MidiConnector receive original message offset > 0 :" + new BigInteger(1, data).toString(16) + ",offset:" + offset + ",count:" + count);
            } else {
                Log.i("MidiConnector", "receive original message offset > 0: " + new BigInteger(1, data).toString(16) + ",offset:" + offset + ",count:" + count);
            }
        }

        // a SysEx message still open from the previous call continues at the offset
        startIndex = (inSysex) ? offset : -1;
        endIndex = offset;
        for (int i = 0; i < count && endIndex < data.length; i++, endIndex++) {
            int b2 = data[endIndex] & 0xff;

            if (b2 >= 0x80) {
                if (b2 < 0xf0) {
                    // a channel message ends an open SysEx, which is dropped unfinished
                    if (inSysex) { pendingSysex = null; startIndex = -1; }
                    inSysex = false;
                    // buffer[0] is not written here; it is filled from runningStatus when the last
                    // data byte arrives.
                    runningStatus = (byte) b2;
                    dataIndex = 1;
                    remaining = messageLength((byte) (int) b2) - 1;
                } else if (b2 >= 0xf8) {
                    if (inSysex) {
                        // A real-time byte inside a SysEx is sent alone and cut out of it: F0 7E
                        // F8 01 F7 sends F8 first, then F0 7E 01 F7.
                        keepSysexPart(data, startIndex, endIndex);
                        startIndex = endIndex + 1;
                    }
                    byte[] msgData = Arrays.copyOfRange(data, endIndex, endIndex + 1);
                    target.receiveMessage(msgData);
                } else if (b2 == 0xf0) {
                    startIndex = endIndex;
                    inSysex = true;
                } else if (b2 == 0xf7) {
                    // F7 closes the SysEx, including itself, and sends it; outside a SysEx it is
                    // ignored.
                    if (inSysex) {
                        keepSysexPart(data, startIndex, endIndex + 1);
                        target.receiveMessage(pendingSysex);
                        pendingSysex = null;
                        inSysex = false;
                        startIndex = -1;
                    }
                    continue;
                } else {
                    // F1 to F6 start a system-common message and clear running status, so their
                    // data is not paired with an earlier channel status.
                    buffer[0] = (byte) b2;
                    dataIndex = 1;
                    runningStatus = 0;
                    remaining = messageLength((byte) (int) b2) - 1;
                }
                continue;
            }
            // Data bytes inside a SysEx are skipped here and later copied by range; outside one, a
            // byte that arrives when no message is pending is dropped.
            if (!inSysex && remaining > 0) {
                if (dataIndex < buffer.length) {
                    buffer[dataIndex] = (byte) b2;
                }
                dataIndex++;
                remaining--;
                if (remaining == 0) {
                    if (runningStatus != 0) {
                        buffer[0] = runningStatus;
                    }
                    byte[] msgData = Arrays.copyOfRange(buffer, 0, dataIndex);
                    target.receiveMessage(msgData);
                    dataIndex = 1;
                    byte[] signedPending = buffer;
                    // Recomputing remaining from buffer[0] gives running status: 90 3C 64 3E 64
                    // sends 90 3C 64 and then 90 3E 64.
                    remaining = messageLength((byte) signedPending[0]) - 1;
                }
            }
        }
        // keep an unfinished SysEx part for the next call
        keepSysexPart(data, startIndex, endIndex);
    }

    /** Adds data[startIndex, endIndex), a part of a SysEx, to pendingSysex (an F0 that starts it again is dropped). */
    private void keepSysexPart(byte[] data, int startIndex, int endIndex) {
        if (startIndex >= 0 && startIndex < endIndex) {
            byte[] msgData = Arrays.copyOfRange(data, startIndex, endIndex);
            if (pendingSysex == null) {
                pendingSysex = msgData;
            } else {
                byte[] signedPending = pendingSysex;
                byte[] combined;
                // Merging F0 01 02 with a new part F0 03 gives length 3 + 2 - 1 = 4, producing F0
                // 01 02 03.
                if (signedPending.length > 0 && signedPending[0] == -16 && msgData.length > 0 && msgData[0] == -16) {
                    combined = new byte[signedPending.length + msgData.length - 1];
                    System.arraycopy(signedPending, 0, combined, 0, signedPending.length);
                    System.arraycopy(msgData, 1, combined, pendingSysex.length, msgData.length - 1);
                } else {
                    combined = new byte[signedPending.length + msgData.length];
                    System.arraycopy(signedPending, 0, combined, 0, signedPending.length);
                    System.arraycopy(msgData, 0, combined, pendingSysex.length, msgData.length);
                }
                pendingSysex = combined;
            }
        }
    }
}
