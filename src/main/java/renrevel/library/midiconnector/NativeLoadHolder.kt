/*
 * Runs NativeLibraryChecker on first verification; once the load succeeds it is not repeated.
 */
package renrevel.library.midiconnector

internal object NativeLoadHolder {
    private val nativeLoader = lazy(NativeLibraryChecker)
    fun verifyNativeLoaded() {
        val result = nativeLoader.value
        if (result != null) throw ClassCastException()
    }
}
