/*
 * Process-wide ConnectorMarker that forwards each serial call unchanged to the native
 * MidiNativeLibrary binding. NativeLibraryLoader loads the library on the first call through
 * lazyValue, not when the class initializes, so a load failure surfaces at that first serial call.
 */
package renrevel.library.midiconnector;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class MidiSingleton implements ConnectorMarker {
    public static final MidiSingleton INSTANCE = new MidiSingleton();
    public static final Lazy<MidiNativeLibrary> lazyValue = LazyKt.lazy(NativeLibraryLoader.INSTANCE);

    @Override
    public int serialOpen(String path, int baud) {
        return lazyValue.getValue().serialOpen(path, baud);
    }

    @Override
    public void serialClose(int fd) {
        lazyValue.getValue().serialClose(fd);
    }

    @Override
    public int serialRead(int fd, byte[] buffer, int size) {
        return lazyValue.getValue().serialRead(fd, buffer, size);
    }

    @Override
    public int serialWrite(int fd, byte[] data, int size) {
        return lazyValue.getValue().serialWrite(fd, data, size);
    }
}
