package renrevel.library.midiconnector;

import lazy.LazyFactory;
import lazy.LazyValue;

public final class MidiSingleton implements ConnectorMarker {
    /**
     * lazyValue is created once, when this class initializes, from NativeLibraryLoader.INSTANCE.
     */
    public static final MidiSingleton INSTANCE = new MidiSingleton();
    public static final LazyValue lazyValue = LazyFactory.create(NativeLibraryLoader.INSTANCE);
}
