/*
 * Sorts each complete message from one device by its status byte. It forwards the message with
 * this handler's fixed connection type and address.
 */
package renrevel.library.midiconnector;

/**
 * Takes the whole messages that one device sends (from MidiMessageParser or the serial reader).
 * Note on and off go to the owner's connection listener, SysEx to MidiConnector.handleSystemExclusive;
 * every other message is dropped.
 */
public final class DeviceMessageHandler {
    public final MidiConnector owner;
    public final EConnectType connectType;
    public final String address;

    public DeviceMessageHandler(MidiConnector owner, EConnectType connectType, String address) {
        this.owner = owner;
        this.connectType = connectType;
        this.address = address;
    }

    public void receiveMessage(byte[] message) {
        // An empty message is dropped before message[0] is read.
        if (message.length == 0) return;
        // Masking with 0xFF turns the signed byte into 0..255, so 0xF0 compares as 240.
        int status = message[0] & 0xFF;
        if (status == 0xF0) {
            MidiConnector.handleSystemExclusive(owner, address, message);
        } else if (message.length == 3 && (status & 0xE0) == 0x80) {
            // 0x8n is note off, 0x9n note on; a note on with velocity 0 is a note off.
            int velocity = message[2];
            int onOff = (status & 0xF0) == 0x90 && velocity > 0 ? 1 : 0;
            // Example: {0x93, 60, 0} passes the 0xE0 mask and is a note on with velocity 0, so
            // onOff is 0. The channel nibble is not passed on.
            owner.connectionListener.onReceiveNote(connectType, address, onOff, message[1], velocity);
        }
    }
}
