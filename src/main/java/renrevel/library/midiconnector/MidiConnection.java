/*
 * Contract for one MIDI link: sending, closing, connection state, name and kind.
 */
package renrevel.library.midiconnector;

public interface MidiConnection {
    EConnectType getConnectType();

    boolean send(byte[] data);

    void close();

    boolean connected();

    String name();
}
