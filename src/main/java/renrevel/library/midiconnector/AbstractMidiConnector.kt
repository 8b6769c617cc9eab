package renrevel.library.midiconnector

/**
 * Base of the connectors that MidiConnectorFactory makes (MidiConnector2, the legacy BLE stack).
 */
abstract class AbstractMidiConnector : IMidiConnector
