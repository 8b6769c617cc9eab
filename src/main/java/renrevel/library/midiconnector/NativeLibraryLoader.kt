/*
 * Loads the native library MidiDispatcher through JNA and binds it to MidiNativeLibrary anew on
 * each call.
 */
package renrevel.library.midiconnector

import com.sun.jna.Native

object NativeLibraryLoader : () -> MidiNativeLibrary? {
    override fun invoke(): MidiNativeLibrary? {
        return Native.load("MidiDispatcher", MidiNativeLibrary::class.java)
    }
}
