package renrevel.library.midiconnector;

import com.sun.jna.Library;

/**
 * JNA binding of the native "MidiDispatcher" library; its functions are those of ConnectorMarker.
 */
public interface MidiNativeLibrary extends Library, ConnectorMarker {
}
