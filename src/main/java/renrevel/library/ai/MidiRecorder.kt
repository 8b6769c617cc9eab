/*
 * Wraps a native recorder, reached through JNA from the "ai" library, behind the IMidiRecorder
 * interface. Construction creates the native handle, sets its work directory under the app's files
 * dir, registers note and finish callbacks, and attaches the handle of the Midi returned by
 * IMidi.getInstance. Every later call passes that stored pointer to native code. Native callbacks
 * are moved onto the main thread before they reach the listener, which is held only weakly.
 * destroy clears the callbacks, detaches Midi and frees the handle, and then sets the pointer to
 * null.
 */
package renrevel.library.ai

import android.content.Context

import renrevel.library.midi.IMidi
import renrevel.library.midi.Midi

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MidiRecorder(context: Context) : IMidiRecorder {
    /**
     * Native handle shared by every method; destroy sets it back to null.
     */
    internal var pointer: Pointer? = null

    /**
     * Held weakly so the recorder does not keep the listener alive; once the listener is
     * collected, notes are only logged and finish results are dropped.
     */
    var midiRecorderCallback: WeakReference<IMidiRecorderCallback?>? = null

    /**
     * Kept in fields so the JNA callback objects stay strongly reachable while native code holds
     * them; a local variable could be garbage-collected while native code still calls it.
     */
    private lateinit var nativeNoteCallback: INativeMidiRecorder.IMidiRecorderNoteCallback
    private lateinit var nativeFinishCallback: INativeMidiRecorder.IMidiRecorderFinishCallback

    init {
        init(context)
    }

    private fun init(context: Context) {
        pointer = INativeMidiRecorder.instance().nativeMidiRecorderCreate()
        var dir = context.filesDir.absolutePath
        // The native work directory is the playback subfolder of the app's private files dir.
        dir += "/playback"
        INativeMidiRecorder.instance().nativeMidiRecorderSetWorkDirectory(pointer, dir)

        nativeNoteCallback = object : INativeMidiRecorder.IMidiRecorderNoteCallback {
            override fun onCallback(pointer: Pointer?, status: Int, note: Int, velocity: Int) {
                // Native code invokes this on its own thread, so each event is re-posted to the
                // main dispatcher and onNote runs later on the UI thread.
                GlobalScope.launch(Dispatchers.Main) {
                    if (midiRecorderCallback != null && midiRecorderCallback?.get() != null) {
                        midiRecorderCallback?.get()?.onNote(status, note, velocity)
                    } else {
                        log("midiRecorderCallback=${midiRecorderCallback}/${midiRecorderCallback?.get()}")
                    }
                }
            }
        }
        INativeMidiRecorder.instance()
            .nativeMidiRecorderSetNoteCallback(pointer, nativeNoteCallback)

        nativeFinishCallback = object : INativeMidiRecorder.IMidiRecorderFinishCallback {
            override fun onCallback(pointer: Pointer?, code: Int, error: String?, result: String?) {
                GlobalScope.launch(Dispatchers.Main) {
                    // Finish is forwarded only when both error and result are non-null; otherwise
                    // it is silently dropped.
                    if (error != null && result != null) {
                        if (midiRecorderCallback != null) {
                            midiRecorderCallback?.get()?.onFinish(code, error, result)
                        }
                    }
                }
            }
        }
        INativeMidiRecorder.instance()
            .nativeMidiRecorderSetFinishCallback(pointer, nativeFinishCallback)

        // Midi must be initialized before its handle is read; if getInstance does not return a
        // Midi, a null handle is attached.
        IMidi.initialize(context, true)
        INativeMidiRecorder.instance()
            .nativeMidiRecorderAttachMidi(pointer, (IMidi.getInstance() as? Midi)?.pointer)
    }

    override fun destroy() {
        // Locked so two concurrent destroy calls cannot both free the same handle, and the null
        // check makes repeated calls no-ops.
        synchronized(this) {
            if (pointer != null) {
                // Callbacks are unregistered before the handle is freed so that native code stops
                // calling back into this object.
                INativeMidiRecorder.instance().nativeMidiRecorderSetNoteCallback(pointer, null)
                INativeMidiRecorder.instance().nativeMidiRecorderSetFinishCallback(pointer, null)
                INativeMidiRecorder.instance().nativeMidiRecorderDetachMidi(pointer)
                INativeMidiRecorder.instance().nativeMidiRecorderDestroy(pointer)
                pointer = null
            }
        }
    }

    companion object

    /**
     * Method names must match the exported native symbols, because JNA binds each interface method
     * by its name.
     */
    interface INativeMidiRecorder : Library {
        fun nativeMidiRecorderCreate(): Pointer?

        fun nativeMidiRecorderSetWorkDirectory(pointer: Pointer?, dir: String?)

        fun nativeMidiRecorderAttachMidi(pointer: Pointer?, midiPointer: Pointer?)

        fun nativeMidiRecorderSetNoteCallback(
            pointer: Pointer?,
            callback: IMidiRecorderNoteCallback?,
        )

        fun nativeMidiRecorderSetFinishCallback(
            pointer: Pointer?,
            callback: IMidiRecorderFinishCallback?,
        )

        fun nativeMidiRecorderGetPath(pointer: Pointer?): String?

        fun nativeMidiRecorderDetachMidi(pointer: Pointer?)

        fun nativeMidiRecorderDestroy(pointer: Pointer?)

        fun nativeMidiRecorderSetUid(pointer: Pointer?, uid: Long)

        fun nativeMidiRecorderSetScoreId(pointer: Pointer?, id: Long)

        fun nativeMidiRecorderSetMaxDuration(pointer: Pointer?, duration: Int)

        fun nativeMidiRecorderStart(pointer: Pointer?): Boolean

        fun nativeMidiRecorderPause(pointer: Pointer?): Boolean

        fun nativeMidiRecorderResume(pointer: Pointer?): Boolean

        fun nativeMidiRecorderStop(pointer: Pointer?): Boolean

        fun nativeMidiRecorderPcm2Mp3(
            pointer: Pointer?,
            pcmPath: String?,
            channels: Int,
            sampleRate: Int,
            bitRate: Int,
            quality: Int,
            mode: Int,
            mp3Path: String?,
        )

        fun nativeMidiRecorderUpload(pointer: Pointer?, isUpload: Boolean): Boolean

        fun nativeAiLog(pointer: Pointer?, msg: String?)


        interface IMidiRecorderNoteCallback : Callback {
            fun onCallback(pointer: Pointer?, status: Int, note: Int, velocity: Int)
        }

        interface IMidiRecorderFinishCallback : Callback {
            fun onCallback(pointer: Pointer?, code: Int, error: String?, result: String?)
        }

        companion object {
            /**
             * Loads the native library on first use, once per process, and shares it across all
             * recorders.
             */
            private val INSTANCE: INativeMidiRecorder by lazy {
                Native.load("ai", INativeMidiRecorder::class.java)
            }

            fun instance(): INativeMidiRecorder {
                return INSTANCE
            }
        }
    }

    override fun setUid(uid: Long) {
        INativeMidiRecorder.instance().nativeMidiRecorderSetUid(pointer, uid)
    }

    override fun setScoreId(scoreId: Long) {
        INativeMidiRecorder.instance().nativeMidiRecorderSetScoreId(pointer, scoreId)
    }

    override fun setMaxDuration(maxDuration: Int) {
        INativeMidiRecorder.instance().nativeMidiRecorderSetMaxDuration(pointer, maxDuration)
    }

    override fun setCallback(callback: IMidiRecorderCallback) {
        // Replaces any earlier listener. Only a weak reference is kept, so the caller must hold
        // the listener itself.
        midiRecorderCallback = WeakReference<IMidiRecorderCallback?>(callback)
    }

    override fun start(): Boolean {
        // Re-reads the Midi handle on every start rather than relying on the handle attached at
        // construction.
        INativeMidiRecorder.instance()
            .nativeMidiRecorderAttachMidi(pointer, (IMidi.getInstance() as? Midi)?.pointer)
        return INativeMidiRecorder.instance().nativeMidiRecorderStart(pointer)
    }

    override fun pause(): Boolean {
        return INativeMidiRecorder.instance().nativeMidiRecorderPause(pointer)
    }

    override fun resume(): Boolean {
        return INativeMidiRecorder.instance().nativeMidiRecorderResume(pointer)
    }

    override fun stop(): Boolean {
        return INativeMidiRecorder.instance().nativeMidiRecorderStop(pointer)
    }

    override fun upload(flag: Boolean): Boolean {
        return INativeMidiRecorder.instance().nativeMidiRecorderUpload(pointer, flag)
    }

    override fun getMidiFilePath(): String? {
        return INativeMidiRecorder.instance().nativeMidiRecorderGetPath(pointer)
    }

    override fun pcm2mp3(
        pcmPath: String,
        channels: Int,
        sampleRate: Int,
        bitRate: Int,
        quality: Int,
        mode: Int,
        mp3Path: String,
    ) {
        // Prints to standard output with no trailing newline; the conversion itself runs in native
        // code and returns nothing to the caller.
        System.out.print("[MidiRecorder] pcm2mp3(" + pcmPath + ")")
        INativeMidiRecorder.instance().nativeMidiRecorderPcm2Mp3(
            pointer,
            pcmPath,
            channels,
            sampleRate,
            bitRate,
            quality,
            mode,
            mp3Path
        )
    }

    /**
     * Sends the message to the native logger along with this recorder's handle, which is null
     * after destroy.
     */
    fun log(msg: String) {
        INativeMidiRecorder.instance().nativeAiLog(pointer, msg)
    }
}
