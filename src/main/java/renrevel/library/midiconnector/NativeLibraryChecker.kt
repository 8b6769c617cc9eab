package renrevel.library.midiconnector

import com.sun.jna.Native

internal object NativeLibraryChecker : () -> Any? {
    override operator fun invoke(): Any? {
        // JNA binds MidiDispatcher to NativeMidiLibrary and throws UnsatisfiedLinkError if it is
        // absent.
        val nativeLibrary = Native.load(
            "MidiDispatcher",
            NativeMidiLibrary::class.java
        )
        if (nativeLibrary != null) throw ClassCastException()
        return null
    }
}
