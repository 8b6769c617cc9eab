/*
 * Holds one device address, fixed at construction.
 */
package midilink;

/**
 * The device that a BLE-MIDI input stream comes from.
 */
public final class MidiSender {
    public final String deviceAddress;

    public MidiSender(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }
}
