package renrevel.library.midiconnector;

/**
 * The serial functions of the native "MidiDispatcher" library, as SerialMidiConnection calls them.
 * MidiSingleton implements it by forwarding to the loaded library. serialOpen returns a descriptor
 * (or a negative value on failure); serialRead waits briefly and returns the count read, 0 when
 * nothing came, or a negative value when the port is gone.
 */
public interface ConnectorMarker {
    int serialOpen(String path, int baud);

    void serialClose(int fd);

    int serialRead(int fd, byte[] buffer, int size);

    int serialWrite(int fd, byte[] data, int size);
}
