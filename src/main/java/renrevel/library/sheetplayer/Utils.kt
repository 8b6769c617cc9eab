/*
 * Wraps the native powerplayer library through JNA. INativeUtils mirrors the native functions, a
 * lazily loaded instance binds them on first use, and the public methods forward to it. They
 * pitch-shift PCM buffers, reset SoundTouch state and report the SDK version. printVersion logs
 * that native version together with the resource version from SheetPlayerUpdater.
 */
package renrevel.library.sheetplayer

import android.content.Context
import android.util.Log
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

object Utils {
    /**
     * JNA binds each method to the native symbol of the same name in the loaded library, so
     * renaming a method here breaks its binding.
     */
    interface INativeUtils : Library {
        fun nativeUtilBufferChangeTonality(
            buffer: ByteArray,
            bufferOffset: Int,
            bufferLength: Int,
            sampleRate: Int,
            channels: Int,
            pitchShift: Int,
            fromTonality: String?,
            toTonality: String?
        ): Pointer?

        fun nativeSdkVersion(): String
        /**
         * Named exactly as the native symbol; resetSoundTouch is its only caller here.
         */
        fun nativeUntilResetSoundTouch()
    }

    /**
     * Change the buffer to another Pointer with different tonality
     * 转变PCM的音调，将会把传入的PCM转移至native层，并返回一段新的数据。
     *
     * @param buffer 音频数据
     * @param from_tonality 当前音频的Tonality
     * @param to_tonality 需要转变为的Tonality
     * @return 返回一段新的Pointer
     */
    fun bufferChangeTonality(
        buffer: ByteArray,
        bufferOffset: Int,
        bufferLength: Int,
        sampleRate: Int,
        channels: Int,
        pitchShift: Int,
        from_tonality: String,
        to_tonality: String
    ): Pointer? {
        // The whole array goes to native code along with the offset and length inside it; the
        // result is a Pointer to native memory that may be null, and its size is not returned.
        return nativeUtils.nativeUtilBufferChangeTonality(
            buffer,
            bufferOffset,
            bufferLength,
            sampleRate,
            channels,
            pitchShift,
            from_tonality,
            to_tonality
        )
    }


    /**
     * 重置SoundTouch
     */
    public fun resetSoundTouch() {
        nativeUtils.nativeUntilResetSoundTouch()
    }


    /**
     * JNA延迟加载native库
     */
    private val nativeUtils: INativeUtils by lazy {
        // Loading happens on the first access to nativeUtils from any method, so a missing library
        // surfaces as a JNA error at that call; by lazy synchronises by default, so concurrent
        // first calls load it once.
        Native.load(
            "powerplayer",
            INativeUtils::class.java
        )
    }

    /**
     * 获取SDK版本号
     * get the sdk 's version name
     */
    fun getSdkVersion(): String {
        return nativeUtils.nativeSdkVersion()
    }

    /**
     * print the sdk version and resource version
     */
    fun printVersion(context: Context) {
        // Calls native code and reads both config.json sources, so it needs the library to be
        // loadable and does file I/O on the calling thread.
        Log.d(
            "SheetPlayer", "\t\n" +
                    "########################Version Info########################\n" +
                    "\t\tSDK Version:\t\t${nativeUtils.nativeSdkVersion()}\n" +
                    "\t\tResource Version:\t${SheetPlayerUpdater.version(context)}\n" +
                    "############################################################"
        )
    }
}
