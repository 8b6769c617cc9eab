package renrevel.library.midiconnector;

/**
 * Marker interface with no members; MidiSingleton implements it.
 */
public interface ConnectorMarker {
}
