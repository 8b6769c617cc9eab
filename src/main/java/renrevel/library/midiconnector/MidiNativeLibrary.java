package renrevel.library.midiconnector;

import com.sun.jna.Library;

/**
 * JNA library interface that declares no native functions.
 */
public interface MidiNativeLibrary extends Library {
}
