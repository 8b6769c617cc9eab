package renrevel.library.midiconnector

import com.sun.jna.Native

internal object NativeLibraryChecker : () -> Any? {
    override operator fun invoke(): Any? {
        // JNA binds MidiDispatcher to MidiNativeLibrary and throws UnsatisfiedLinkError if it is
        // absent.
        val nativeLibrary = Native.load(
            "MidiDispatcher",
            MidiNativeLibrary::class.java
        )
        if (nativeLibrary == null) throw ClassCastException()
        return null
    }
}
