/*
 * Wraps a native practice engine, loaded through JNA from the "ai" library, and exposes it to the
 * sheet player and sheet view as IAi. Construction sets the shared playback work directory,
 * creates the native object, stores its handle in pointer, registers one callback object per
 * native event and then picks a playback setup from the constructor arguments. Each callback
 * copies its data out of native memory on the calling thread, then launches on the main thread to
 * call a handler or notifier. Control calls such as start, pause, setMode and setInputMode pass
 * pointer to native code and adjust the attached view. destroy unregisters every callback with
 * null before freeing the native object, and pointer is null for any later call.
 */
package renrevel.library.ai

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.util.Log
import renrevel.library.midi.IMidi
import renrevel.library.midi.Midi
import renrevel.library.sheetplayer.CursorState
import renrevel.library.sheetplayer.ICursorStateCallback
import renrevel.library.sheetplayer.ISheetPlayer
import renrevel.library.sheetplayer.ISheetView
import renrevel.library.sheetplayer.Product
import renrevel.library.sheetplayer.Security
import renrevel.library.sheetplayer.SheetPlayer
import renrevel.library.sheetplayer.SheetPlayerView
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * A playbackId of 0 means no playback. In that case start does nothing while the input mode is
 * None, and setMode only takes effect then. playbackId, zipUrl and withMessy together choose which
 * native playback setup call innerInit makes. legencyMode is handed to init as its
 * isServiceContext argument, which ends up in IMidi.initialize. A null modelPath or classifierPath
 * selects a default file under filesDir/model.
 */
open class Ai(
    context: Context,
    internal val playbackId: Long = 0L,
    private val zipUrl: String = "",
    private val withMessy: Boolean = false,
    private val legencyMode: Boolean = false,
    modelPath: String? = null,
    classifierPath: String? = null
) : IAi, ICursorStateCallback {
    /**
     * JNA binds each method to the exported C function of the same name, and the first Pointer
     * argument is the handle returned by nativeAiCreate. Each fun interface extending Callback is
     * passed to native code as a function pointer through its matching nativeAiSet...Callback
     * method. destroy hands null to every one of those setters before it frees the handle.
     */
    interface INativeAi : Library {
        /**
         * The result is stored in pointer by innerInit, which passes the fixed sampleRate of 16000
         * and bufferSize of 2048 fields.
         */
        fun nativeAiCreate(modelPath: String, classifierPath: String, sampleRate: Int, bufferSize: Int): Pointer
        /**
         * destroy calls this only after it has set every registered callback to null, and then it
         * nulls pointer.
         */
        fun nativeAiDestroy(pointer: Pointer?)

        fun nativeAiOnPauseRecording(pointer: Pointer?)
        fun nativeAiOnResumeRecording(pointer: Pointer?)

        fun nativeAiInitCursor(pointer: Pointer?)
        fun nativeAiInitScrollPos(pointer: Pointer?)
        fun nativeAiHasReported(pointer: Pointer?): Boolean

        /**
         * The handler registered in innerInit drops the event while the state is Stopped.
         * Otherwise it passes all five ints unchanged to LoopABNotifier.
         */
        fun nativeAiSetLoopABCallback(pointer: Pointer?, callback: IAiSetLoopABCallback?)
        fun interface IAiSetLoopABCallback: Callback {
            fun onCallback(pointer: Pointer?, start1: Int, length1: Int, sourceBegs: Int, sources: Int, sourceEnds: Int)
        }
        fun nativeAiInput(pointer: Pointer?, samples: FloatArray, numSamples: Int, sampleRate: Int)

        fun nativeAiAttachMidi(pointer: Pointer?, midi: Pointer?)
        fun nativeAiDetachMidi(pointer: Pointer?)

        fun nativeAiAttachPlayer(pointer: Pointer?, player: Pointer?)
        fun nativeAiDetachPlayer(pointer: Pointer?)

        /**
         * Takes no handle, so the directory applies to every instance. setupWorkingDirectory sends
         * it at most once per process.
         */
        fun nativeAiSetPlaybackWorkDirectory(directory: String)
        fun nativeAiSetPlayback(pointer: Pointer?, playbackId: Long)

        fun nativeAiDisplayPlayback(pointer: Pointer?)

        fun nativeAiStart(pointer: Pointer?)
        fun nativeAiRestart(pointer: Pointer?)
        /**
         * stop() passes false, stop(runOutLoop) passes its argument, and reset reaches this
         * through stop(true).
         */
        fun nativeAiStop(pointer: Pointer?, force: Boolean)
        fun nativeAiReset(pointer: Pointer?)

        fun nativeAiPause(pointer: Pointer?)

        fun nativeAiPractiseMessies(pointer: Pointer?, playbackId: Long)
        fun nativeAiPractisePhraseMessy(pointer: Pointer?, messyIndex: Int, step: Int)
        fun nativeAiPracticeMessy(pointer: Pointer?, playbackId: Long, cmessy: Int, nmessy: Int)
        fun nativeAiPractiseMessy(pointer: Pointer?, playbackId: Long, cmessy: Int, nmessy: Int, step: Int)
        fun nativeAiCursor2Messy(pointer: Pointer?, playbackId: Long, messy: Int)
        fun nativeAiPlaybackMessy(pointer: Pointer?, playbackId: Long, messy: Int)
        fun nativeAiMarkMessyStep(pointer: Pointer?, playbackId: Long, messy: Int, step: Int, success: Boolean)
        fun nativeAiGetCurrMessy(pointer: Pointer?, playbackId: Long): Int
        fun nativeAiGetCurrMessyStep(pointer: Pointer?, playbackId: Long, messy: Int): Int
        fun nativeAiSetFollowModeReportCallback(pointer: Pointer?, callback: IAiFollowModeReportCallback?)
        fun interface IAiFollowModeReportCallback : Callback {
            // values points at size ints. The Kotlin handler keeps them only when size is exactly
            // 10 and otherwise substitutes zeros.
            fun onCallback(pointer: Pointer?, values: Pointer?, size: Int, elapsed: Long, json: String?)
        }
        fun nativeAiSetStuckModeReportCallback(pointer: Pointer?, callback: IAiStuckModeReportCallback?)
        fun interface IAiStuckModeReportCallback: Callback {
            // Same layout as the follow-mode report, but the handler keeps the array only when
            // size is exactly 9.
            fun onCallback(pointer: Pointer?, values: Pointer?, size: Int, elapsed: Long, json: String?)
        }
        fun nativeAiSetStuckModeRemindCallback(pointer: Pointer?, callback: IAiStuckModeRemindCallback?)
        fun interface IAiStuckModeRemindCallback: Callback {
            // note and noteIndex each point at nRemains0 ints. The handler pairs them up into a
            // note-to-index map.
            fun onCallback(pointer: Pointer?,
                note0: Int,
                noteIndex0: Int,
                quarterBeat0: Int,
                note: Pointer?,
                noteIndex: Pointer?,
                nRemains0: Int)
        }
        fun nativeAiSetStaticStuckModeRemindCallback(pointer: Pointer?, callback: IAiStaticStuckModeRemindCallback?)
        fun interface IAiStaticStuckModeRemindCallback: Callback {
            // note and noteIndex hold nRemains0 ints each and are read pairwise. The remaining int
            // arguments go to staticStuckModeRemind unchanged.
            fun onCallback(pointer: Pointer?,
                error0: Int,
                errorGangJi: Int,
                nRemains1: Int,
                note: Pointer?,
                noteIndex: Pointer?,
                nRemains0: Int,
                unitIndex0: Int
            )
        }
        fun nativeAiSetFollowModeChordMatchCallback(pointer: Pointer?, callback: IAiFollowModeChordMatchCallback?)
        fun interface IAiFollowModeChordMatchCallback: Callback {
            // notes points at count ints. The handler drops the event when notes is null.
            fun onCallback(pointer: Pointer?, notes: Pointer?, count: Int, unit: Int, chordMatchPer: Float)
        }
        fun nativeAiSetStuckModeChordSkippedCallback(pointer: Pointer?, callback: IAiStuckModeChordSkippedCallback?)
        fun interface IAiStuckModeChordSkippedCallback: Callback {
            fun onCallback(pointer: Pointer?, json: String?)
        }
        fun nativeAiSetStuckModeNotesRepeatedErrorCallback(pointer: Pointer?, callback: IAiStuckModeNotesRepeatedErrorCallback?)
        fun interface IAiStuckModeNotesRepeatedErrorCallback: Callback {
            fun onCallback(pointer: Pointer?, json: String?)
        }
        fun nativeAiSetStuckModeFlashCursorCallback(pointer: Pointer?, callback: IAiStuckModeFlashCursorCallback?)
        fun interface IAiStuckModeFlashCursorCallback: Callback {
            fun onCallback(pointer: Pointer?, flash: Boolean)
        }
        fun nativeAiSetChordNotesPlayedCallback(pointer: Pointer?, callback: IAiChordNotesPlayedCallback?)
        fun interface IAiChordNotesPlayedCallback: Callback {
            // Each of the three note pointers comes with its own count. The handler reads each
            // pointer using only its own count.
            fun onCallback(pointer: Pointer?,
                quarterBeat: Int,
                notePlayed: Pointer?, nNotePlayed: Int,
                correctNotesPlayed: Pointer?, nCorrectNotesPlayed: Int,
                wrongNotesPlayed: Pointer?, nWrongNotesPlayed: Int
            )
        }
        fun nativeAiResume(pointer: Pointer?)

        fun nativeAiSkipNextWhileStuckMode(pointer: Pointer?)
        fun nativeAiWaterfallStuckModeMoveChord(pointer: Pointer?, index: Int)
        fun nativeAiSetDetectingNote(pointer: Pointer?, note: Int)

        fun nativeAiSetAudioSessionId(pointer: Pointer?, audioSessionId: Int)
        fun nativeAiGetAudioSessionId(pointer: Pointer?): Int

        fun nativeAiSetMode(pointer: Pointer?, mode: Int)

        fun nativeAiGetMode(pointer: Pointer?): Int

        fun nativeAiIsStarted(pointer: Pointer?): Boolean
        fun nativeAiIsRecording(pointer: Pointer?): Boolean
        fun nativeAiIsPaused(pointer: Pointer?): Boolean
        fun nativeAiIsLoop(pointer: Pointer?): Boolean
        fun nativeAiSetLoop(pointer: Pointer?, enabled: Boolean)
        fun nativeAiGetStartIndex(pointer: Pointer?): Int
        fun nativeAiGetStartMeasure(pointer: Pointer?): Int
        fun nativeAiGetCurrentChord(pointer: Pointer?): Int
        fun nativeAiGetEndIndex(pointer: Pointer?): Int
        fun nativeAiGetEndMeasure(pointer: Pointer?): Int
        fun nativeAiGetRemindDelayTime(pointer: Pointer?): Int
        fun nativeAiIsPractisingPhraseMessy(pointer: Pointer?): Int
        fun nativeAiGetMessyCount(pointer: Pointer?, playbackId: Long): Int
        fun nativeAiGetTotalNotes(pointer: Pointer?): Int
        fun nativeAiGetNotesPlayed(pointer: Pointer?): Int
        fun nativeAiGetRecentDuration(pointer: Pointer?): Int
        fun nativeAiGetTotalDuration(pointer: Pointer?): Int
        fun nativeAiGetTotalChords(pointer: Pointer?): Int
        fun nativeAiGetChordsPlayed(pointer: Pointer?): Int
        fun nativeAiGetPlaybackId(pointer: Pointer?): Long
        fun nativeAiSetRemindDelayTime(pointer: Pointer?, delay: Int)
        fun nativeAiEnableMetronome(pointer: Pointer?, doEnable: Boolean)
        fun nativeAiEnablePhraseMessy(pointer: Pointer?, doEnable: Boolean)
        fun nativeAiEnableMetronomeFlash(pointer: Pointer?, doEnable: Boolean)
        fun nativeAiEnableAccompany(pointer: Pointer?, doEnable: Boolean)
        fun nativeAiEnablePitchShift(pointer: Pointer?, doEnable: Boolean)
        fun nativeAiEnableComboStars(pointer: Pointer?, doEnable: Boolean)
        fun nativeAiEnableComboAnimation(pointer: Pointer?, doEnable: Boolean)
        fun nativeAiEnableUploadMp3(pointer: Pointer?, doEnable: Boolean)
        fun nativeAiEnableDebug(pointer: Pointer?, doEnable: Boolean)
        fun nativeAiHeartBroken(pointer: Pointer?, value: Int)
        fun nativeAiLightIfStuckFailed(pointer: Pointer?, value: Int)
        fun nativeAiSetUid(pointer: Pointer?, uid: Long)
        fun nativeAiSetServiceType(pointer: Pointer?, serviceType: String)
        fun nativeAiSaveDetectResult(pointer: Pointer?)

        fun nativeAiSetScoreId(pointer: Pointer?, scoreId: Long)

        fun nativeAiStartDetect(pointer: Pointer?)
        fun nativeAiEndDetect(pointer: Pointer?)
        fun nativeAiPauseDetect(pointer: Pointer?)
        fun nativeAiResumeDetect(pointer: Pointer?)

        fun nativeAiGetState(pointer: Pointer?): Int
        fun nativeAiLog(pointer: Pointer?, logContent: String)

        /**
         * Used by seekToChord, which returns the native result unchanged.
         */
        fun nativeAiSeekToChord(pointer: Pointer?, unit: Int): Boolean

        fun nativeAiSetAccompaniment(pointer: Pointer?, mp3Path: String)
        fun nativeAiGetAccompanimentVolume(pointer: Pointer?): Double
        fun nativeAiSetAccompanimentVolume(pointer: Pointer?, volume: Double)
        /**
         * Reached through setPlaybackMP3, which forwards all four values unchanged.
         */
        fun nativeAiSetPlaybackMP3(pointer: Pointer?, mp3: String, finalMeasureIndex: Int, endChord: Int, endTime: Int)

        fun nativeAiSetInputMode(pointer: Pointer?, mode: Int)
        /**
         * Registered by innerInit and cleared by destroy, like every other setter here.
         */
        fun nativeAiSetStateCallback(pointer: Pointer?, callback: IAiStateCallback?)
        // 音轨回调。
        fun interface IAiPlaybackTrackCallback: Callback {
            fun onCallback(pointer: Pointer?, track: Int)
        }
        fun nativeAiSetPlaybackTrackCallback(pointer: Pointer?, callback: IAiPlaybackTrackCallback?)
        fun interface IAiNoteCallback: Callback {
            fun onCallback(pointer: Pointer?, notes: Pointer?, nSize: Int, nBars: Boolean, nTrack: Boolean)
        }
        fun nativeAiSetNoteCallback(pointer: Pointer?, callback: IAiNoteCallback?)
        fun interface IAiKeyDetectionCallback : Callback {
            fun onCallback(pointer: Pointer?, keyNumbers: Pointer?, count: Int)
        }
        // 状态回调。
        fun interface IAiStateCallback: Callback {
            fun onCallback(pointer: Pointer?, newState: Int)
        }
        // 颜色回调。
        fun interface IAiColorResetCallback: Callback {
            fun onCallback(pointer: Pointer?, unit: Int)
        }
        fun interface IAiColorRemoveCallback: Callback {
            fun onCallback(pointer: Pointer?, position: Int, notes: String?)
        }
        fun interface IAiColorAddCallback: Callback {
            fun onCallback(pointer: Pointer?, position: Int, color: Int, notes: String?)
        }
        fun nativeAiSetColorResetCallback(pointer: Pointer?, callback: IAiColorResetCallback?)
        fun nativeAiSetColorRemoveCallback(pointer: Pointer?, callback: IAiColorRemoveCallback?)
        fun nativeAiSetColorAddCallback(pointer: Pointer?, callback: IAiColorAddCallback?)
        fun interface IAiReportNotesCallback: Callback {
            fun onCallback(pointer: Pointer?, json: String?)
        }
        fun interface IAiReportScoreCallback: Callback {
            fun onCallback(pointer: Pointer?,
                            score: Int,
                            autoLoop: Boolean,
                            repCount: Int,
                            values: Pointer?,
                            size: Int,
                            recordLen: Long,
                            json: String?
                )
        }
        fun nativeAiSetReportNotesCallback(pointer: Pointer?, callback: IAiReportNotesCallback?)
        fun nativeAiSetReportScoreCallback(pointer: Pointer?, callback: IAiReportScoreCallback?)

        companion object {
            // by lazy defers Native.load until the first instance() call, so merely loading the
            // class does not load the native library. Its default synchronized mode runs the load
            // once even when threads race. Every later call returns the same proxy.
            private val INSTANCE: INativeAi by lazy { Native.load("ai", INativeAi::class.java) }
            fun instance(): INativeAi {
                return INSTANCE
            }
        }

        fun nativeAiPractiseMessiesWithZipUrl(aiPointer: Pointer?, playbackId: Long, ssource: String)
        fun nativeAiSetPlaybackZipUrl(pointer: Pointer?, playbackId: Long, ssource: String)
        /**
         * Takes no handle. The companion wrapper calls setupWorkingDirectory first, so it works
         * without any Ai instance existing.
         */
        fun nativeAiFindPlaybackById(playbackId: Long): Long
        fun nativeAiFindPlaybackByScoreId(scoreId: Long): Long
        fun nativeAiSetPlaybackZipDownloadCallback(pointer: Pointer?, callback: IAiPlaybackZipDownloadResultCallback?)
        fun interface IAiPlaybackZipDownloadResultCallback: Callback {
            // The handler replaces a null zipUrl with an empty string. It forwards the counts and
            // phraseInfo without checking them and does not test the Stopped state.
            fun onCallback(
                pointer: Pointer?,
                result: Long,
                zipUrl: String?,
                fSectionCount: Int,
                fPhraseCount: Int,
                fBarCount: Int,
                fBeatCount: Int,
                scoreBeatCount: Int,
                practicePhraseCount: Int,
                phraseInfo: Int)
        }
        fun nativeAiSetTrialEndCallback(pointer: Pointer?, callback: IAiTrialEndCallback?)
        fun nativeAiSetMessyPracticeStepCallback(pointer: Pointer?, callback: IAiMessyPracticeStepCallback?)
        fun interface IAiMessyPracticeStepCallback : Callback {
            // step, stepState and the entries of the three step arrays arrive as enum ordinals.
            // The handler turns them into EAiPracticeStep and EAiPracticeStepState values by
            // index.
            fun onCallback(
                pointer: Pointer?,
                messyIndex: Int,
                step: Int,
                success: Boolean,
                stepState: Int,
                allSteps: Pointer?,
                allStepCount: Int,
                passedSteps: Pointer?,
                passedStepCount: Int,
                failedSteps: Pointer?,
                failedStepCount: Int,
                values: Pointer?,
                valueCount: Int,
                extraValues: Pointer?,
                extraValueCount: Int
            )
        }
        fun interface IAiTrialEndCallback : Callback {
            fun onCallback(
                pointer: Pointer?,
                result: Int
            )
        }
        fun nativeAiSetPhrasePracticeStepCallback(pointer: Pointer?, callback: IAiPhrasePracticeStepCallback?)
        fun interface IAiPhrasePracticeStepCallback : Callback {
            // pracrticeType points at sectionSize ints. The handler decides which fields to read
            // purely from sectionSize.
            fun onCallback(
                pointer: Pointer?,
                pracrticeType: Pointer?,
                sectionSize: Int,
                extraPhraseInfo: Long
            )
        }
        fun interface IAiMessyPracticeCallback : Callback {
            /**
             * messyInfo points at infoSize ints. The handler acts only when infoSize is 5.
             */
            fun onCallback(
                pointer: Pointer?,
                messyInfo: Pointer?,
                infoSize: Int,
                embellishInfoSize: Long
            )
        }
        fun nativeAiSetMessyPracticeCallback(pointer: Pointer?, callback: IAiMessyPracticeCallback?)

        fun interface IAiCenterCDetectCallback : Callback {
            // type doubles as the number of ints at value. The handler acts only on types 1, 5 and
            // 7.
            fun onCallback(
                pointer: Pointer?,
                value: Pointer?,
                type: Int
            )
        }
        fun nativeAiSetCenterCDetectCallback(pointer: Pointer?, callback: IAiCenterCDetectCallback?)


        fun nativeAiSetShowStarsCallback(pointer: Pointer?, callback: IAiShowStarsCallback?)
        fun interface IAiShowStarsCallback: Callback {
            fun onCallback(pointer: Pointer?, unit: Int, autoLoop: Boolean, isRestart: Boolean)
        }
        fun interface IAiRecognizingMeasureCallback: Callback {
            fun onCallback(pointer: Pointer?, progress: Int, measureIndex: Int)
        }
        fun nativeAiSetRecognizingMeasureCallback(pointer: Pointer?, callback: IAiRecognizingMeasureCallback?)

        fun nativeAiSetKeyDetectionCallback(pointer: Pointer?, callback: IAiKeyDetectionCallback?)
        fun interface IAiNoteHitRateCallback : Callback {
            fun onCallback(pointer: Pointer?, rate: Float)
        }
        fun nativeAiSetNoteHitRateCallback(pointer: Pointer?, callback: IAiNoteHitRateCallback?)

        fun interface IAiUploadProgressCallback : Callback{
            fun onCallback(pointer: Pointer?, playbackId: Long, messyIndex: Int, messyStepIndex: Int, index: Float)
        }

        fun nativeAiSetUploadProgressCallback(pointer: Pointer?, callback: IAiUploadProgressCallback?)
        /**
         * innerInit sends false for the two product ids it checks and true for any other product.
         */
        fun nativeAiSetAIProp(pointer: Pointer?, isEnglishMode: Boolean)
    }

    /**
     * Set by restartWithAnimation and cleared by stop, stop(runOutLoop), reset and the delayed
     * restart itself. The delayed coroutine restarts only if the flag is still true, so clearing
     * it in between cancels the pending restart.
     */
    internal var restartingWithAnimation: Boolean = false
    /**
     * Held weakly so this object does not keep listeners alive. get() may return null once a
     * listener has been collected.
     */
    internal var aiCallback: WeakReference<IAiCallback>? = null
    internal var aiNoteCallback: WeakReference<IAiNoteListener>? = null
    /**
     * Only ever written, by onCursorStateUpdate. attachView registers this object as the
     * cursor-state callback when the view is a SheetPlayerView.
     */
    private var cursorState: CursorState? = null
    /**
     * Native 层指针对象
     */
    internal var pointer: Pointer? = null
    /**
     * Weak so a discarded player can be collected. detach leaves this in place; destroy clears it.
     */
    internal var sheetPlayer: WeakReference<ISheetPlayer>? = null
    /**
     * Weak reference that the loop-AB and sheet-state calls go through. Every use tolerates a
     * collected view, because each call is made through ?.
     */
    internal var sheetView: WeakReference<ISheetView>? = null
    /**
     * Read only when innerInit creates the native object, so neither this value nor bufferSize has
     * any effect after construction.
     */
    internal val sampleRate: Int = 16000
    internal val bufferSize: Int = 2048
    /**
     * Kotlin-side copy of the input mode. getInputMode returns it without asking native code, and
     * start checks it when there is no playback.
     */
    internal var inputMode: EAiInputMode = EAiInputMode.None
    /**
     * Default colour ints. configParams falls back to these same values for each parameter that is
     * null.
     */
    internal var correctColor: Int = -10896514
    internal var skipColor: Int = -14816
    internal var wrongColor: Int = -435393
    internal var missColor: Int = -1717986919
    internal var rythmErrorColor: Int = -435393

    /**
     * JNA requires a callback object to stay reachable for as long as native code may call it, so
     * each callback is kept in a field for the life of this object. This one hands newState to
     * stateOnCallback on the main thread and returns to the native thread at once.
     */
    private val nativeAiStateCallback = object : INativeAi.IAiStateCallback {
        override fun onCallback(pointer: Pointer?, newState: Int) {
            GlobalScope.launch(Dispatchers.Main) {
                stateOnCallback(this@Ai, newState)
            }
        }
    }

    /**
     * The count ints are copied out of keyNumbers before launching, so the coroutine never touches
     * native memory. A null pointer drops the event.
     */
    private val nativeAiKeyDetectionCallback = object : INativeAi.IAiKeyDetectionCallback {
        override fun onCallback(pointer: Pointer?, keyNumbers: Pointer?, count: Int) {
            val ints = keyNumbers?.getIntArray(0, count) ?: return
            GlobalScope.launch(Dispatchers.Main) {
                NotesDetectedNotifier(this@Ai, ints)()
            }
        }
    }

    /**
     * The unit argument is not used. The main-thread handler takes no arguments.
     */
    private val nativeColorResetCallback = object : INativeAi.IAiColorResetCallback {
        override fun onCallback(pointer: Pointer?, unit: Int) {
            GlobalScope.launch(Dispatchers.Main) {
                nativeColorResetOnCallback()
            }
        }
    }

    private val nativeColorRemoveCallback = object : INativeAi.IAiColorRemoveCallback {
        override fun onCallback(pointer: Pointer?, position: Int, notes: String?) {
            // notes is a comma-separated list of decimal note indices, for example "3,7,12". A
            // null notes value sends nothing.
            if (notes == null) return
            GlobalScope.launch(Dispatchers.Main) {
                nativeColorRemoveOnCallback(notes)
            }
        }
    }

    /**
     * Unlike the remove callback, a null notes value is not filtered here and reaches
     * nativeColorAddOnCallback as null.
     */
    private val nativeColorAddCallback = object : INativeAi.IAiColorAddCallback {
        override fun onCallback(pointer: Pointer?, position: Int, color: Int, notes: String?) {
            GlobalScope.launch(Dispatchers.Main) {
                nativeColorAddOnCallback(color, notes)
            }
        }
    }

    /**
     * A null json drops the event. Otherwise the string is applied through setNoteResults on the
     * main thread.
     */
    private val nativeReportNotesCallback = object : INativeAi.IAiReportNotesCallback {
        override fun onCallback(pointer: Pointer?, json: String?) {
            if (json == null) return
            GlobalScope.launch(Dispatchers.Main) {
                setNoteResults(json)
            }
        }
    }

    private val nativeReportScoreCallback = object : INativeAi.IAiReportScoreCallback {
        override fun onCallback(pointer: Pointer?, score: Int, autoLoop: Boolean, repCount: Int, values: Pointer?, size: Int, recordLen: Long, json: String?) {
            // size is forwarded as received even when the array is replaced. For example, size 4
            // yields six zeros while reportScore is still told 4. A null json becomes an empty
            // string.
            var array = values?.getIntArray(0, size)
            // 只接受长度为 6 的评分数组，否则用全 0 数组
            array = if (array != null && array.size == 6) array else IntArray(6)
            val finalJson = json ?: ""
            GlobalScope.launch(Dispatchers.Main) {
                reportScore(size, score, autoLoop, repCount, array, recordLen, finalJson)
            }
        }
    }

    /**
     * Forwards the track number to the main thread. No pointer data is involved, so nothing needs
     * copying first.
     */
    private val nativePlaybackTrackCallback = object : INativeAi.IAiPlaybackTrackCallback {
        override fun onCallback(pointer: Pointer?, track: Int) {
            GlobalScope.launch(Dispatchers.Main) {
                nativePlaybackTrackOnCallback(track)
            }
        }
    }

    /**
     * nSize ints are copied before launching. A null notes pointer drops the event, while the two
     * flags are passed through unchanged.
     */
    private val nativeNoteCallback = object : INativeAi.IAiNoteCallback {
        override fun onCallback(pointer: Pointer?, notes: Pointer?, nSize: Int, nBars: Boolean, nTrack: Boolean) {
            val ints = notes?.getIntArray(0, nSize) ?: return
            GlobalScope.launch(Dispatchers.Main) {
                nativeNoteOnCallback(ints, nBars, nTrack)
            }
        }
    }

    /**
     * As with the score report, size is passed on as received even when the nine-int array is
     * replaced by zeros. A null json becomes an empty string.
     */
    private val nativeStuckModeReportCallback = object : INativeAi.IAiStuckModeReportCallback {
        override fun onCallback(pointer: Pointer?, values: Pointer?, size: Int, elapsed: Long, json: String?) {
            var array = values?.getIntArray(0, size)
            // 只接受长度为 9 的统计数组，否则用全 0 数组
            array = if (array != null && array.size == 9) array else IntArray(9)
            val finalJson = json ?: ""
            GlobalScope.launch(Dispatchers.Main) {
                AiStuckModeReportFinish(this@Ai, size, array, elapsed, finalJson).run()
            }
        }
    }

    /**
     * Builds a note-to-index map. For example, nRemain0 = 2, values [60, 64] and indexs [3, 4]
     * give {60=3, 64=4}, and a repeated note keeps its last index. A positive count with either
     * pointer null drops the event. A count of 0 or less sends null with three zeros instead of
     * the received ints.
     */
    private val nativeStuckModeRemindCallback = object : INativeAi.IAiStuckModeRemindCallback {
        override fun onCallback(pointer: Pointer?, note0: Int, noteIndex0: Int, quarterBeat0: Int, values: Pointer?, indexs: Pointer?, nRemain0: Int) {
            val map = HashMap<Int, Int>()
            if (nRemain0 > 0) {
                val nvs = values?.getIntArray(0, nRemain0) ?: return
                val ids = indexs?.getIntArray(0, nRemain0) ?: return
                for (i in 0 until nRemain0) {
                    map[nvs[i]] = ids[i]
                }
                GlobalScope.launch(Dispatchers.Main) {
                    stuckModeRemind(map, note0, noteIndex0, quarterBeat0)
                }
            } else {
                GlobalScope.launch(Dispatchers.Main) {
                    stuckModeRemind(null, 0, 0, 0)
                }
            }
        }
    }

    /**
     * Unlike the other remind callback, a count of 0 or less still launches, with an empty map and
     * the received ints. Only a positive count paired with a null pointer drops the event.
     */
    private val nativeStaticStuckModeRemindCallback = object : INativeAi.IAiStaticStuckModeRemindCallback {
        override fun onCallback(
            pointer: Pointer?,
            error0: Int,
            errorGangJi: Int,
            nRemains1: Int,
            note: Pointer?,
            noteIndex: Pointer?,
            nRemains0: Int,
            unitIndex0: Int
        ) {

            val chordIdx: HashMap<Int, Int> = hashMapOf()
            if (nRemains0 > 0) {
                val tempNote = note?.getIntArray(0, nRemains0) ?: return
                val tempNoteIndex = noteIndex?.getIntArray(0, nRemains0) ?: return
                for (i in 0 until nRemains0) {
                    chordIdx[tempNote[i]] = tempNoteIndex[i]
                }
            }
            GlobalScope.launch(Dispatchers.Main) {
                staticStuckModeRemind(error0, chordIdx, unitIndex0, nRemains0, errorGangJi, nRemains1)
            }

        }
    }

    /**
     * count ints are copied before launching. A null notes pointer drops the event, so unit and
     * chordMatchPer are lost with it.
     */
    private val nativeFollowModeChordMatchCallback = object : INativeAi.IAiFollowModeChordMatchCallback {
        override fun onCallback(pointer: Pointer?, notes: Pointer?, count: Int, unit: Int, chordMatchPer: Float) {
            val ints = notes?.getIntArray(0, count) ?: return
            GlobalScope.launch(Dispatchers.Main) {
                nativeFollowModeChordMatchOnCallback(ints, unit, chordMatchPer)
            }
        }
    }

    /**
     * The Stopped check runs on the native callback thread when the event arrives, not when the
     * main thread later handles it. A null json is dropped as well.
     */
    private val nativeStuckModeChordSkippedCallback = object : INativeAi.IAiStuckModeChordSkippedCallback {
        override fun onCallback(pointer: Pointer?, json: String?) {
            if (getState() == EAiState.Stopped) return
            val chordIndexList = json ?: return
            GlobalScope.launch(Dispatchers.Main) {
                skipChords(chordIndexList)
            }
        }
    }

    /**
     * Same gating as the chord-skipped callback: events are dropped while Stopped or when json is
     * null.
     */
    private val nativeStuckModeNotesRepeatedErrorCallback = object : INativeAi.IAiStuckModeNotesRepeatedErrorCallback {
        override fun onCallback(pointer: Pointer?, json: String?) {
            if (getState() == EAiState.Stopped) return
            val chordIndexList = json ?: return
            GlobalScope.launch(Dispatchers.Main) {
                flashRepeatedError(chordIndexList)
            }
        }
    }

    /**
     * Dropped while the state is Stopped. Otherwise the flash flag goes unchanged to flashCursor.
     */
    private val nativeStuckModeFlashCursorCallback = object : INativeAi.IAiStuckModeFlashCursorCallback {
        override fun onCallback(pointer: Pointer?, flash: Boolean) {
            if (getState() == EAiState.Stopped) return
            GlobalScope.launch(Dispatchers.Main) {
                flashCursor(flash)
            }
        }
    }

    /**
     * A null pointer becomes an empty array, but the three native counts are forwarded unchanged.
     * A count can therefore be larger than the array passed beside it.
     */
    private val nativeChordNotesPlayedCallback = object : INativeAi.IAiChordNotesPlayedCallback {
        override fun onCallback(pointer: Pointer?, quarterBeat: Int, notePlayed: Pointer?, nNotePlayed: Int, correctNotesPlayed: Pointer?, nCorrectNotesPlayed: Int, wrongNotesPlayed: Pointer?, nWrongNotesPlayed: Int) {
            val notesPlayed = notePlayed?.getIntArray(0, nNotePlayed) ?: intArrayOf()
            val goodNotes = correctNotesPlayed?.getIntArray(0, nCorrectNotesPlayed) ?: intArrayOf()
            val badNotes = wrongNotesPlayed?.getIntArray(0, nWrongNotesPlayed) ?: intArrayOf()
            GlobalScope.launch(Dispatchers.Main) {
                chordNotesPlayedOnCallback(this@Ai, quarterBeat, notesPlayed, goodNotes, badNotes, nNotePlayed, nCorrectNotesPlayed, nWrongNotesPlayed)
            }
        }
    }

    /**
     * Same pattern as the stuck-mode report, with a required length of 10 and the received size
     * forwarded unchanged.
     */
    private val nativeFollowModeReportCallback = object : INativeAi.IAiFollowModeReportCallback {
        override fun onCallback(pointer: Pointer?, values: Pointer?, size: Int, elapsed: Long, json: String?) {
            var array = values?.getIntArray(0, size)
            // 只接受长度为 10 的统计数组，否则用全 0 数组
            array = if (array != null && array.size == 10) array else IntArray(10)
            val finalJson = json ?: ""
            GlobalScope.launch(Dispatchers.Main) {
                nativeFollowModeReportOnCallback(size, array, elapsed, finalJson)
            }
        }
    }

    /**
     * Dropped while Stopped. Note the argument order changes here: showStars takes isRestart
     * first, then unit and autoLoop.
     */
    private val nativeShowStarsCallback = object : INativeAi.IAiShowStarsCallback {
        override fun onCallback(pointer: Pointer?, unit: Int, autoLoop: Boolean, isRestart: Boolean) {
            if (getState() == EAiState.Stopped) return
            GlobalScope.launch(Dispatchers.Main) {
                showStars(isRestart, unit, autoLoop)
            }
        }
    }

    /**
     * Dropped while Stopped. Otherwise progress and measureIndex go to the main thread unchanged.
     */
    private val nativeRecognizingMeasureCallback = object : INativeAi.IAiRecognizingMeasureCallback {
        override fun onCallback(pointer: Pointer?, progress: Int, measureIndex: Int) {
            if (getState() == EAiState.Stopped) return
            GlobalScope.launch(Dispatchers.Main) {
                showRecognizingMeasure(progress, measureIndex)
            }
        }
    }

    private val nativeAiSetLoopABCallback = object : INativeAi.IAiSetLoopABCallback{
        override fun onCallback(pointer: Pointer?, start1: Int, length1: Int, sourceBegs: Int, sources: Int, sourceEnds: Int) {
            if (getState() == EAiState.Stopped) return
            GlobalScope.launch(Dispatchers.Main) {
                LoopABNotifier(this@Ai, start1, length1, sourceBegs, sources, sourceEnds)()
            }
        }
    }

    /**
     * Step ids are mapped to enum values by ordinal, so the native numbering must match the
     * declaration order of EAiPracticeStep and EAiPracticeStepState. An out-of-range id throws on
     * the callback thread before anything is launched. Array(allStepCount) indexes allStepIds, so
     * a null pointer with a positive count also throws there, since the fallback array is empty.
     */
    private val nativeAiSetMessyPracticeStepCallback = object : INativeAi.IAiMessyPracticeStepCallback{
        override fun onCallback(
            pointer: Pointer?,
            messyIndex: Int,
            step: Int,
            success: Boolean,
            stepState: Int,
            allSteps: Pointer?,
            allStepCount: Int,
            passedSteps: Pointer?,
            passedStepCount: Int,
            failedSteps: Pointer?,
            failedStepCount: Int,
            values: Pointer?,
            valueCount: Int,
            extraValues: Pointer?,
            extraValueCount: Int
        ) {
            if (getState() == EAiState.Stopped) return
            val allStepIds = allSteps?.getIntArray(0, allStepCount) ?: intArrayOf()
            val passedStepIds = passedSteps?.getIntArray(0, passedStepCount) ?: intArrayOf()
            val failedStepIds = failedSteps?.getIntArray(0, failedStepCount) ?: intArrayOf()
            val allStepList = Array(allStepCount) { EAiPracticeStep.values()[allStepIds[it]] }
            val passedStepList = Array(passedStepCount) { EAiPracticeStep.values()[passedStepIds[it]] }
            val failedStepList = Array(failedStepCount) { EAiPracticeStep.values()[failedStepIds[it]] }
            val valueList = values?.getIntArray(0, valueCount) ?: intArrayOf()
            val extraValueList = extraValues?.getIntArray(0, extraValueCount) ?: intArrayOf()
            val curStep = EAiPracticeStep.values()[step]
            val curStepState = EAiPracticeStepState.values()[stepState]

            GlobalScope.launch(Dispatchers.Main) {
                // The listener takes the finished (passed), unfinished (failed) and required (all)
                // steps, in that order.
                MessyPracticeStepNotifier(
                    this@Ai,
                    messyIndex,
                    Ref.ObjectRef<EAiPracticeStep>().apply { element = curStep },
                    success,
                    Ref.ObjectRef<EAiPracticeStepState>().apply { element = curStepState },
                    Ref.ObjectRef<Array<EAiPracticeStep>>().apply { element = passedStepList },
                    Ref.ObjectRef<Array<EAiPracticeStep>>().apply { element = failedStepList },
                    Ref.ObjectRef<Array<EAiPracticeStep>>().apply { element = allStepList },
                    valueList,
                    extraValueList
                )()
            }
        }
    }

    /**
     * The fields read depend only on sectionSize. With 4 or more, indexes 0 to 3 give calculating,
     * curProgress, reportMode and errorType. With 5 or more, index 4 gives number. Exactly 6 adds
     * phraseType from index 5. For example, sectionSize 3 sends all zeros with phraseType -1, and
     * sectionSize 5 sends number but keeps phraseType at -1.
     */
    private val nativeAiSetPhrasePracticeStepCallback = object : INativeAi.IAiPhrasePracticeStepCallback{
        override fun onCallback(
            pointer: Pointer?,
            pracrticeType: Pointer?,
            sectionSize: Int,
            extraPhraseInfo: Long
        ) {
            if (getState() == EAiState.Stopped) return
            val progress = pracrticeType?.getIntArray(0, sectionSize) ?: intArrayOf()
            var calculating = 0
            var curProgress = 0
            var reportMode = 0
            var errorType = 0
            var number = 0
            var score = 0
            var totalNum = 0
            var examType = 0
            var endBar = 0
            var phraseType = -1
            if (sectionSize >= 4){
                calculating = progress[0]
                curProgress = progress[1]
                reportMode = progress[2]
                errorType = progress[3]
            }
            if (sectionSize >= 5){
                number = progress[4]
            }
            if (sectionSize == 6){
                phraseType = progress[5]
            }
            // A size of 12 also passes the earlier checks, so index 4 still becomes number. Index
            // 5 is read as score rather than phraseType, which stays -1, and index 11 gives
            // endBar.
            if (sectionSize == 12) {
                score = progress[5]
                totalNum = progress[6]
                examType = progress[7]
                val numberOfRhapsody = progress[8]
                val commom = progress[9]
                val beginBar = progress[10]
                endBar = progress[11]
            }

            GlobalScope.launch(Dispatchers.Main) {
                phrasePracticeStepOnCallback(
                    this@Ai,
                    intRef(calculating),
                    intRef(errorType),
                    sectionSize,
                    intRef(curProgress),
                    intRef(reportMode),
                    intRef(number),
                    intRef(phraseType),
                    extraPhraseInfo,
                    intRef(score),
                    intRef(totalNum),
                    intRef(examType),
                    intRef(endBar)
                )
            }
        }
    }

    /**
     * Only a five-int message is handled, and only indexes 1 and 3 are read. Any other infoSize,
     * including 0 from a null pointer, sends nothing.
     */
    private val nativeAiSetMessyPracticeCallback = object : INativeAi.IAiMessyPracticeCallback{
        override fun onCallback(
            pointer: Pointer?,
            messyInfo: Pointer?,
            infoSize: Int,
            embellishInfoSize: Long
        ) {
            if (getState() == EAiState.Stopped) return
            val progress = messyInfo?.getIntArray(0, infoSize) ?: intArrayOf()
            var curProgress = 0
            var curTipType = 0
            if (infoSize == 5){
                curProgress = progress[1]
                curTipType = progress[3]
                GlobalScope.launch(Dispatchers.Main) {
                    // The tip type tells practice (0), playback (1) or a switch (2) of the messy at
                    // curProgress.
                    MessyPlaybackNotifier(this@Ai, intRef(curTipType), intRef(curProgress), embellishInfoSize)()
                }
            }

        }
    }

    private val nativeAiSetCenterCDetectCallback = object : INativeAi.IAiCenterCDetectCallback{
        override fun onCallback(
            pointer: Pointer?,
            value: Pointer?,
            type: Int
        ) {
            // type 同时也是 value 中整数的个数
            when (type){
                // A single int, forwarded as the index given to CenterCErrorNotifier.
                1-> {
                    val unit = value?.getIntArray(0, type)
                    val idx = (unit ?: intArrayOf())[0]
                    GlobalScope.launch(Dispatchers.Main) {
                        CenterCErrorNotifier(this@Ai, idx)()
                    }
                }
                // Durations arrive in hundredths, so an idx[2] of 250 becomes 2.5f. Any non-zero
                // idx[4] counts as reached.
                5-> {
                    val idx = value?.getIntArray(0, type) ?: intArrayOf()
                    val pitchArray = idx[0]
                    val source_indx_array = idx[1]
                    val keepDuration = idx[2] / 100.0f
                    val previousPitch = idx[3]
                    val reached = idx[4] != 0
                    GlobalScope.launch(Dispatchers.Main) {
                        CenterCDetectNotifier(this@Ai, intRef(pitchArray), intRef(source_indx_array),
                            Ref.FloatRef().apply { element = keepDuration }, intRef(previousPitch),
                            Ref.BooleanRef().apply { element = reached })()
                    }
                }
                // Both durations are scaled by 100 as in type 5; for example, 150 becomes 1.5f.
                // idx[6] is turned into EAiAudioDetectResult by ordinal, so an out-of-range value
                // throws before launching.
                7-> {
                    val idx = value?.getIntArray(0, type) ?: intArrayOf()
                    val position = idx[0]
                    val requirementId = idx[1]
                    val requirementIndex = idx[2]
                    val keepDuration = idx[3] / 100.0f
                    val requiredDuration = idx[4] / 100.0f
                    val showFeedback = idx[5]
                    val audioDetectResult = idx[6]
                    val result = EAiAudioDetectResult.values()[audioDetectResult]
                    GlobalScope.launch(Dispatchers.Main) {
                        AudioNoteDetectNotifier(this@Ai, position, requirementId, requirementIndex, requiredDuration, showFeedback, keepDuration, result)()
                    }
                }
                else -> return
            }
        }
    }

    /**
     * Unlike most event callbacks, this one has no Stopped check. Every count is forwarded
     * unchanged.
     */
    private val nativeAiSetPlaybackZipDownloadCallback = object : INativeAi.IAiPlaybackZipDownloadResultCallback{
        override fun onCallback(
            pointer: Pointer?,
            result: Long,
            zipUrl: String?,
            fSectionCount: Int,
            fPhraseCount: Int,
            fBarCount: Int,
            fBeatCount: Int,
            scoreBeatCount: Int,
            practicePhraseCount: Int,
            phraseInfo: Int
        ) {
            val iZipUrl = zipUrl ?: ""
            GlobalScope.launch(Dispatchers.Main) {
                playbackZipDownloadOnCallback(this@Ai, result, iZipUrl, fSectionCount, fPhraseCount, fBarCount, fBeatCount, scoreBeatCount, practicePhraseCount, phraseInfo)
            }
        }
    }

    /**
     * Forwards result to trialEndOnCallback on the main thread with no state check.
     */
    private val nativeAiSetTrialEndCallback = object : INativeAi.IAiTrialEndCallback{
        override fun onCallback(
            pointer: Pointer?,
            result: Int
        ){
            GlobalScope.launch(Dispatchers.Main) {
                trialEndOnCallback(this@Ai, result)
            }
        }
    }

    /**
     * Forwards the rate as a Float to NoteHitRateNotifier with no state check.
     */
    private val nativeAiSetNoteHitRateCallback = object : INativeAi.IAiNoteHitRateCallback{
        override fun onCallback(
            pointer: Pointer?,
            rate: Float
        ){
            GlobalScope.launch(Dispatchers.Main) {
                NoteHitRateNotifier(this@Ai, rate)()
            }
        }
    }

    /**
     * Like the trial-end and hit-rate callbacks, this one runs in any state and forwards all four
     * values unchanged.
     */
    private val nativeAiSetUploadProgressCallback = object : INativeAi.IAiUploadProgressCallback {
        override fun onCallback(pointer: Pointer?, playbackId: Long, messyIndex: Int, messyStepIndex: Int, index: Float) {
            GlobalScope.launch(Dispatchers.Main) {
                uploadProgressOnCallback(this@Ai, playbackId, messyIndex, messyStepIndex, index)
            }
        }
    }

    /**
     * The work directory is set before the native object is created, so the playback setup at the
     * end of innerInit runs with the directory already in place.
     */
    init {
        setupWorkingDirectory(context)

        init(context, modelPath, classifierPath, legencyMode)
    }

    /**
     * Wraps a value in Ref.IntRef, which is the form several notifiers and handlers here take
     * their int arguments in.
     */
    private fun intRef(value: Int) = Ref.IntRef().apply { element = value }

    /**
     * Kept weakly, like aiCallback, so the listener's owner controls its lifetime.
     */
    fun setNoteListener(listener: IAiNoteListener){
        aiNoteCallback = WeakReference(listener)
    }

    /**
     * The weak reference is stored for any ISheetPlayer, but native code only gets a player handle
     * when the object is a SheetPlayer. Otherwise it is sent a null pointer.
     */
    override fun attachPlayer(player: ISheetPlayer) {
        val iSheetPlayer = player as? SheetPlayer
        sheetPlayer = WeakReference(player)
        log("[Ai] attachPlayer(playbackId=${playbackId})")
        INativeAi.instance().nativeAiAttachPlayer(pointer, iSheetPlayer?.pointer)

    }

    /**
     * Clears only sheetView and the native player link. sheetPlayer and the callbacks stay in
     * place, unlike in destroy.
     */
    override fun detach() {
        log("Ai detach")
        sheetView = null
        INativeAi.instance().nativeAiDetachPlayer(pointer)
    }

    override fun attachView(view: ISheetView) {
        attachView(view, true)
    }

    /**
     * Applies the seek flag, registers this object for cursor updates if the view is a
     * SheetPlayerView, then clears the note indicator, drops the cursor and resets note colours.
     * Finally it applies the loop-AB rules for the current native mode with end = true, the same
     * rules pause and stop use.
     */
    override fun attachView(view: ISheetView, seekDisabled: Boolean) {
        sheetView = WeakReference(view)
        view.setUserSeekDisabled(seekDisabled)
        (view as? SheetPlayerView)?.setCursorStateCallback(this)
        sheetView?.get()?.clearNoteIndicator()
        sheetView?.get()?.dropCursor()
        (sheetView?.get() as? SheetPlayerView)?.resetNoteColor()
        val mode = getMode()
        log("loopABSetMode(mode=$mode, sheetView=$sheetView)")
        checkLoopABSheetState(mode, true)
    }

    /**
     * Each null parameter restores the default the matching field started with, instead of keeping
     * the previous value.
     */
    override fun configParams(params: IAiParams) {
        correctColor = params.correctColor ?: -10896514
        skipColor = params.skipColor ?: -14816
        wrongColor = params.wrongColor ?: -435393
        missColor = params.missColor ?: -1717986919
        rythmErrorColor = params.rythmErrorColor ?: -435393
    }

    override fun displayPlayback() {
        INativeAi.instance().nativeAiDisplayPlayback(pointer)
    }

    override fun onPauseRecording() {
    }

    override fun onResumeRecording() {
    }

    /**
     * InitCursor, InitScrollPos, HasReported and IsPractisingPhraseMessy forward straight to their
     * native functions with pointer.
     */
    override fun InitCursor() {
        INativeAi.instance().nativeAiInitCursor(pointer)
    }

    override fun InitScrollPos() {
        INativeAi.instance().nativeAiInitScrollPos(pointer)
    }
    override fun HasReported(): Boolean {
        return INativeAi.instance().nativeAiHasReported(pointer)
    }
    override fun IsPractisingPhraseMessy(): Int {
        return INativeAi.instance().nativeAiIsPractisingPhraseMessy(pointer)
    }
    /**
     * A null callback clears aiCallback; otherwise the callback is stored weakly.
     */
    override fun setCallback(callback: IAiCallback?) {
        aiCallback = callback?.let { WeakReference(it) }
    }

    override fun seekToChord(unit: Int): Boolean {
        return INativeAi.instance().nativeAiSeekToChord(pointer, unit)
    }
    /**
     * A null message is sent as an empty string, because the native function takes a non-null
     * String.
     */
    override fun log(msg: String?) {
        INativeAi.instance().nativeAiLog(pointer, msg ?: "")
    }
    /**
     * With no playback and an input mode of None, start does nothing. Otherwise it applies the
     * playing-state loop-AB rules (end = false), then either resumes a paused session or resets
     * the MIDI lights before a fresh native start. The pause check is what separates resume from
     * start.
     */
    override fun start() {
        log("[Ai] >>> start")
        if (playbackId == 0L && inputMode == EAiInputMode.None) {
            return
        }
        checkLoopABSheetState(getMode(), false)
        if (INativeAi.instance().nativeAiIsPaused(pointer)) {
            INativeAi.instance().nativeAiResume(pointer)
        } else {
            IMidi.getInstance()?.resetLights()
            INativeAi.instance().nativeAiStart(pointer)
        }
        log("[Ai] <<< start")
    }

    override fun skipNextWhileStuckMode() {
        INativeAi.instance().nativeAiSkipNextWhileStuckMode(pointer)
    }

    /**
     * Applies the paused-state loop-AB rules (end = true) before the native pause, so the drag and
     * tip settings change even if the native call does nothing.
     */
    override fun pause() {
        log("[Ai] >>> pause")
        checkLoopABSheetState(getMode(), true)
        INativeAi.instance().nativeAiPause(pointer)
        log("[Ai] <<< pause")
    }

    /**
     * Clears the sheet state first. It then calls start() when the native side reports it has not
     * started, which can return early as start does, and otherwise asks native code to restart.
     */
    override fun restart() {
        log("[Ai] >>> restart")
        log("call clearSheetState @restart")
        sheetView?.get()?.clearSheetState()
        checkLoopABSheetState(getMode(), false)
        if (!INativeAi.instance().nativeAiIsStarted(pointer)) {
            start()
        } else {
            INativeAi.instance().nativeAiRestart(pointer)
        }
        log("[Ai] <<< restart")
    }

    /**
     * Clears the sheet now and restarts one second later only if the flag is still set. For
     * example, two calls within that second launch two coroutines: the first clears the flag and
     * restarts, and the second then finds the flag false and does nothing.
     */
    override fun restartWithAnimation() {
        log("call clearSheetState @restartWithAnimation")
        sheetView?.get()?.clearSheetState()
        restartingWithAnimation = true
        // 1 秒后重新开始，除非期间被 stop/reset 取消
        GlobalScope.launch(Dispatchers.Main) {
            delay(1000)
            withContext(Dispatchers.Main) {
                if (restartingWithAnimation) {
                    restartingWithAnimation = false
                    restart()
                }
            }
        }
    }

    /**
     * Clears any pending animated restart before the native stop, so a restartWithAnimation issued
     * just before does not fire afterwards. force is false here.
     */
    override fun stop() {
        log("[Ai] >>> stop")
        checkLoopABSheetState(getMode(), true)
        if (restartingWithAnimation) {
            System.out.println("[PowerPlayer] stop cancel restart animation")
            restartingWithAnimation = false
        }
        INativeAi.instance().nativeAiStop(pointer, false)
        log("[Ai] <<<stop")
    }

    /**
     * Same as stop(), except runOutLoop is passed to native code as the force argument.
     */
    override fun stop(runOutLoop: Boolean) {
        log("[Ai] >>> stop($runOutLoop)")
        checkLoopABSheetState(getMode(), true)
        if (restartingWithAnimation) {
            System.out.println("[PowerPlayer] stop cancel restart animation")
            restartingWithAnimation = false
        }
        INativeAi.instance().nativeAiStop(pointer, runOutLoop)
        log("[Ai] <<< stop($runOutLoop)")
    }

    /**
     * Cancels a pending animated restart, stops with force true through stop(true), then clears
     * the sheet state. The sheet is cleared after the stop returns.
     */
    override fun reset() {
        log("[Ai] >>>reset")
        if (restartingWithAnimation) {
            System.out.println("[PowerPlayer] reset cancel restart animation")
            restartingWithAnimation = false
        }
        stop(true)
        log("call clearSheetState @reset")
        sheetView?.get()?.clearSheetState()
        log("[Ai] <<<reset")
    }

    override fun resetConnectState() {
        IMidi.getInstance()?.resetConnectState()
    }

    /**
     * Logs the arguments, then forwards the given playbackId rather than the constructor's.
     */
    override fun playbackMessy(playbackId: Long, messyIndex: Int) {
        log("Ai playbackMessy(playbackId=$playbackId, messyIndex=$messyIndex)")
        INativeAi.instance().nativeAiPlaybackMessy(pointer, playbackId, messyIndex)
    }

    override fun lightIfStuckFailed(value: Int) {
        INativeAi.instance().nativeAiLightIfStuckFailed(pointer, value)
    }

    override fun setScoreId(scoreId: Long) {
        INativeAi.instance().nativeAiSetScoreId(pointer, scoreId)
    }

    override fun heartBroken(heartbroken: Int) {
        INativeAi.instance().nativeAiHeartBroken(pointer, heartbroken)
    }

    override fun setUid(uid: Long) {
        INativeAi.instance().nativeAiSetUid(pointer, uid)
    }

    override fun setServiceType(serviceType: String) {
        INativeAi.instance().nativeAiSetServiceType(pointer, serviceType)
    }

    override fun enableDebug(doEnable: Boolean) {
        INativeAi.instance().nativeAiEnableDebug(pointer, doEnable)
    }

    override fun enableUploadMp3(doEnable: Boolean) {
        INativeAi.instance().nativeAiEnableUploadMp3(pointer, doEnable)
    }

    override fun enableComboAnimation(doEnable: Boolean) {
        INativeAi.instance().nativeAiEnableComboAnimation(pointer, doEnable)
    }

    override fun enableComboStars(doEnable: Boolean) {
        INativeAi.instance().nativeAiEnableComboStars(pointer, doEnable)
    }

    override fun enablePitchShift(doEnable: Boolean) {
        INativeAi.instance().nativeAiEnablePitchShift(pointer, doEnable)
    }

    override fun enableAccompany(doEnable: Boolean) {
        INativeAi.instance().nativeAiEnableAccompany(pointer, doEnable)
    }

    override fun enableMetronomeFlash(doEnable: Boolean) {
        INativeAi.instance().nativeAiEnableMetronomeFlash(pointer, doEnable)
    }

    override fun enablePhraseMessy(isTrue: Boolean) {
        INativeAi.instance().nativeAiEnablePhraseMessy(pointer, isTrue)
    }

    override fun enableMetronome(doEnable: Boolean) {
        INativeAi.instance().nativeAiEnableMetronome(pointer, doEnable)
    }

    override fun setDetectingNote(inputNote: Int) {
        INativeAi.instance().nativeAiSetDetectingNote(pointer, inputNote)
    }

    override fun setLoop(doEnable: Boolean) {
        INativeAi.instance().nativeAiSetLoop(pointer, doEnable)
    }

    /**
     * Worked cases. With a playback and withMessy, the mode is sent to native code and MIDI is
     * attached or detached. With a playback and no withMessy, nothing changes. With no playback
     * and the mode unchanged, only MIDI is attached or detached. Any other case sends the mode,
     * attaches or detaches MIDI and then resets the MIDI connect state. Midi mode attaches the
     * IMidi instance's handle only when it is a Midi; otherwise it attaches null.
     */
    override fun setInputMode(mode: EAiInputMode) {
        log(">>> Ai setInputMode(${mode.ordinal})")
        val iAiInputMode = mode.ordinal
        if (playbackId != 0L && withMessy) {
            INativeAi.instance().nativeAiSetInputMode(pointer, iAiInputMode)
            inputMode = mode
            when(mode){
                EAiInputMode.Midi -> {
                    val ccmidi = IMidi.getInstance()
                    INativeAi.instance().nativeAiAttachMidi(pointer, (ccmidi as? Midi)?.pointer)
                }
                EAiInputMode.AI -> {
                    INativeAi.instance().nativeAiDetachMidi(pointer)
                }
                else -> { }
            }
            // The when has no case for None, so this check is what detaches MIDI when the mode is
            // None.
            if(inputMode == EAiInputMode.None){
                INativeAi.instance().nativeAiDetachMidi(pointer)
            }
        }
        else if (playbackId != 0L) {
            // 有 playback 且不练琴墙时不切换输入模式
        }

        else if (inputMode == mode) {
            inputMode = mode
            when(mode){
                EAiInputMode.Midi -> {
                    val ccmidi = IMidi.getInstance()
                    INativeAi.instance().nativeAiAttachMidi(pointer, (ccmidi as? Midi)?.pointer)
                }
                EAiInputMode.AI -> {
                    INativeAi.instance().nativeAiDetachMidi(pointer)
                }
                else -> { }
            }
            if(inputMode == EAiInputMode.None){
                INativeAi.instance().nativeAiDetachMidi(pointer)
            }
        }
        else {
            // This is the only branch that ends with resetConnectState, after the native mode and
            // the MIDI link have been updated.
            INativeAi.instance().nativeAiSetInputMode(pointer, iAiInputMode)
            inputMode = mode
            when(mode){
                EAiInputMode.Midi -> {
                    val ccmidi = IMidi.getInstance()
                    INativeAi.instance().nativeAiAttachMidi(pointer, (ccmidi as? Midi)?.pointer)
                }
                EAiInputMode.AI -> {
                    INativeAi.instance().nativeAiDetachMidi(pointer)
                }
                else -> { }
            }
            if(inputMode == EAiInputMode.None){
                INativeAi.instance().nativeAiDetachMidi(pointer)
            }
            resetConnectState()
        }
        log("<<< Ai setInputMode($iAiInputMode)")
    }

    override fun getInputMode(): EAiInputMode {
        return inputMode
    }

    override fun setRemindDelayTime(milliseconds: Int) {
        INativeAi.instance().nativeAiSetRemindDelayTime(pointer, milliseconds)
    }

    /**
     * A null path is sent as an empty string.
     */
    override fun setAccompaniment(mp3Path: String?) {
        log("Ai setAccompaniment($mp3Path)")
        INativeAi.instance().nativeAiSetAccompaniment(pointer, mp3Path ?: "")
    }


    override fun getAccompanimentVolume(): Double {
        return INativeAi.instance().nativeAiGetAccompanimentVolume(pointer)
    }

    override fun setAccompanimentVolume(volume: Double) {
        INativeAi.instance().nativeAiSetAccompanimentVolume(pointer, volume)
    }

    override fun cursor2Messy(playbackId: Long, messyIndex: Int) {
        log("Ai cursor2Messy(playbackId=$playbackId, messyIndex=$messyIndex)")
        INativeAi.instance().nativeAiCursor2Messy(pointer, playbackId, messyIndex)
    }

    override fun getCurrMessy(playbackId: Long): Int {
        return INativeAi.instance().nativeAiGetCurrMessy(pointer, playbackId)
    }

    /**
     * The native int is used as an ordinal, so it must index a declared EAiPracticeStep; otherwise
     * values() indexing throws.
     */
    override fun getCurrMessyStep(playbackId: Long, messyIndex: Int): EAiPracticeStep {
        return EAiPracticeStep.values()[INativeAi.instance().nativeAiGetCurrMessyStep(pointer, playbackId, messyIndex)]
    }


    override fun getMessyCount(playbackId: Long): Int {
        return INativeAi.instance().nativeAiGetMessyCount(pointer, playbackId)
    }

    /**
     * The step crosses to native code as its ordinal, the same numbering the step callback maps
     * back from.
     */
    override fun markMessyStep(playbackId: Long, unit: Int, step: EAiPracticeStep, success: Boolean) {
        INativeAi.instance().nativeAiMarkMessyStep(pointer, playbackId, unit, step.ordinal, success)
    }

    /**
     * This overload calls nativeAiPracticeMessy, a differently spelled native function from the
     * one the step overload uses, and sends no step.
     */
    override fun practiseMessy(playbackId: Long, cmessy: Int, nmessy: Int) {
        log("Ai practiseMessy(playbackId=$playbackId, currMessy=$cmessy, nextMessy=$nmessy)")
        INativeAi.instance().nativeAiPracticeMessy(pointer, playbackId, cmessy, nmessy)
    }

    /**
     * Sends the step as its ordinal through nativeAiPractiseMessy.
     */
    override fun practiseMessy(playbackId: Long, cmessy: Int, nmessy: Int, step: EAiPracticeStep) {
        log("Ai practiseMessy(playbackId=$playbackId, currMessy=$cmessy, nextMessy=$nmessy, step=${step.ordinal})")
        INativeAi.instance().nativeAiPractiseMessy(pointer, playbackId, cmessy, nmessy, step.ordinal)
    }

    override fun practiseMessies(playbackId: Long) {
        log("Ai practiseMessies(playbackId=$playbackId)")
        INativeAi.instance().nativeAiPractiseMessies(pointer, playbackId)
    }

    override fun getRemindDelayTime(): Int {
        return INativeAi.instance().nativeAiGetRemindDelayTime(pointer)
    }

    /**
     * Runs under synchronized(this). It drops the player, view and callback references, detaches
     * MIDI and sets each of the 29 registered native callbacks to null. Only then does it free the
     * native object and null pointer. aiNoteCallback is left unchanged.
     */
    override fun destroy() {
        synchronized(this) {
            log("Ai destroy")
            sheetPlayer = null
            sheetView = null
            aiCallback = null
            INativeAi.instance().nativeAiDetachMidi(pointer)
            INativeAi.instance().nativeAiSetColorResetCallback(pointer, null)
            INativeAi.instance().nativeAiSetColorRemoveCallback(pointer, null)
            INativeAi.instance().nativeAiSetColorAddCallback(pointer, null)
            INativeAi.instance().nativeAiSetReportNotesCallback(pointer, null)
            INativeAi.instance().nativeAiSetReportScoreCallback(pointer, null)
            INativeAi.instance().nativeAiSetPlaybackTrackCallback(pointer, null)
            INativeAi.instance().nativeAiSetNoteCallback(pointer, null)
            INativeAi.instance().nativeAiSetStuckModeReportCallback(pointer, null)
            INativeAi.instance().nativeAiSetStuckModeRemindCallback(pointer, null)
            INativeAi.instance().nativeAiSetStaticStuckModeRemindCallback(pointer, null)
            INativeAi.instance().nativeAiSetFollowModeChordMatchCallback(pointer, null)
            INativeAi.instance().nativeAiSetKeyDetectionCallback(pointer, null)
            INativeAi.instance().nativeAiSetStateCallback(pointer, null)
            INativeAi.instance().nativeAiSetStuckModeChordSkippedCallback(pointer, null)
            INativeAi.instance().nativeAiSetStuckModeNotesRepeatedErrorCallback(pointer, null)
            INativeAi.instance().nativeAiSetStuckModeFlashCursorCallback(pointer, null)
            INativeAi.instance().nativeAiSetChordNotesPlayedCallback(pointer, null)
            INativeAi.instance().nativeAiSetFollowModeReportCallback(pointer, null)
            INativeAi.instance().nativeAiSetShowStarsCallback(pointer, null)
            INativeAi.instance().nativeAiSetRecognizingMeasureCallback(pointer, null)
            INativeAi.instance().nativeAiSetLoopABCallback(pointer, null)
            INativeAi.instance().nativeAiSetMessyPracticeStepCallback(pointer, null)
            INativeAi.instance().nativeAiSetPhrasePracticeStepCallback(pointer, null)
            INativeAi.instance().nativeAiSetMessyPracticeCallback(pointer, null)
            INativeAi.instance().nativeAiSetCenterCDetectCallback(pointer, null)
            INativeAi.instance().nativeAiSetPlaybackZipDownloadCallback(pointer, null)
            INativeAi.instance().nativeAiSetTrialEndCallback(pointer, null)
            INativeAi.instance().nativeAiSetNoteHitRateCallback(pointer, null)
            INativeAi.instance().nativeAiSetUploadProgressCallback(pointer, null)

            INativeAi.instance().nativeAiDestroy(pointer)
            pointer = null
        }
    }

    override fun getEndMeasure(): Int {
        return INativeAi.instance().nativeAiGetEndMeasure(pointer)
    }

    override fun getPlayedNotes(): Int {
        return INativeAi.instance().nativeAiGetNotesPlayed(pointer)
    }

    override fun getRecentDuration(): Int {
        return INativeAi.instance().nativeAiGetRecentDuration(pointer)
    }

    override fun getTotalDuration(): Int {
        return INativeAi.instance().nativeAiGetTotalDuration(pointer)
    }

    override fun getTotalNotes(): Int {
        return INativeAi.instance().nativeAiGetTotalNotes(pointer)
    }

    override fun getPlayedChords(): Int {
        return INativeAi.instance().nativeAiGetChordsPlayed(pointer)
    }

    override fun getTotalChords(): Int {
        return INativeAi.instance().nativeAiGetTotalChords(pointer)
    }

    override fun getCurrentChord(): Int {
        return INativeAi.instance().nativeAiGetCurrentChord(pointer)
    }

    override fun getEndIndex(): Int {
        return INativeAi.instance().nativeAiGetEndIndex(pointer)
    }

    override fun getStartIndex(): Int {
        return INativeAi.instance().nativeAiGetStartIndex(pointer)
    }

    /**
     * The native state int is used as an index into EAiState. Most event callbacks call this on
     * their native thread to drop events while Stopped.
     */
    override fun getState(): EAiState {
        return EAiState.values()[INativeAi.instance().nativeAiGetState(pointer)]
    }

    override fun getStartMeasure(): Int {
        return INativeAi.instance().nativeAiGetStartMeasure(pointer)
    }

    override fun isLoop(): Boolean {
        return INativeAi.instance().nativeAiIsLoop(pointer)
    }

    /**
     * The pointer is logged before and after the native call, so a null handle shows up in the
     * native log.
     */
    override fun startDetect() {
        log(">>> Ai startDetect pointer=$pointer")
        INativeAi.instance().nativeAiStartDetect(pointer)
        log("<<< Ai startDetect pointer=$pointer")
    }

    override fun endDetect() {
        log(">>> Ai endDetect")
        INativeAi.instance().nativeAiEndDetect(pointer)
        log("<<< Ai endDetect")
    }

    override fun pauseDetect() {
        log(">>> Ai pauseDetect pointer=$pointer")
        INativeAi.instance().nativeAiPauseDetect(pointer)
        log("<<< Ai pauseDetect pointer=$pointer")
    }

    override fun resumeDetect() {
        log(">>> Ai resumeDetect")
        INativeAi.instance().nativeAiResumeDetect(pointer)
        log("<<< Ai resumeDetect")
    }
    override fun saveDetectResult() {
        INativeAi.instance().nativeAiSaveDetectResult(pointer)
    }
    /**
     * Forwards the chord index to nativeAiWaterfallStuckModeMoveChord.
     */
    override fun moveChord(chordIndex: Int) {
        INativeAi.instance().nativeAiWaterfallStuckModeMoveChord(pointer, chordIndex)
    }

    override fun setPlaybackMP3(
        mp3: String,
        finalMeasureIndex: Int,
        endChord: Int,
        endTime: Int
    ) {
        INativeAi.instance().nativeAiSetPlaybackMP3(
            pointer,
            mp3,
            finalMeasureIndex,
            endChord,
            endTime
        )
    }

    override fun getPlaybackId(): Long {
        return INativeAi.instance().nativeAiGetPlaybackId(pointer)
    }

    /**
     * Internal, like getAudioSessionId: both forward straight to native code.
     */
    internal fun setAudioSessionId(audioSessionId: Int) {
        INativeAi.instance().nativeAiSetAudioSessionId(pointer, audioSessionId)
    }

    internal fun getAudioSessionId(): Int {
        return INativeAi.instance().nativeAiGetAudioSessionId(pointer)
    }

    /**
     * Ignored whenever a playback is set. Otherwise it sends the ordinal to native code, clears
     * the indicator, drops the cursor, resets note colours and applies the paused-state loop-AB
     * rules for the new mode.
     */
    override fun setMode(mode: EAiMode) {
        if (playbackId != 0L) {
            return
        }

        log(">>> Ai SetMode(mode=$mode)")
        INativeAi.instance().nativeAiSetMode(pointer, mode.ordinal)
        sheetView?.get()?.clearNoteIndicator()
        sheetView?.get()?.dropCursor()
        (sheetView?.get() as? SheetPlayerView)?.resetNoteColor()
        checkLoopABSheetState(mode, true)
        log("<<< Ai SetMode(mode=$mode)")
    }

    /**
     * Maps the native int back to EAiMode by ordinal, the reverse of setMode.
     */
    override fun getMode(): EAiMode {
        return EAiMode.values()[INativeAi.instance().nativeAiGetMode(pointer)]
    }

    /**
     * Drag while paused is allowed in the Stuck, StuckWithPhrases, Growup, Follow and Free modes.
     * Drag while playing is allowed only in the first three. Tips are shown for those three in
     * either phase, and for Follow and Free only when end is true. For example, Follow shows tips
     * after pause or stop but hides them on start. Any other mode disables drag and tips.
     */
    internal fun checkLoopABSheetState(mode: EAiMode, end: Boolean) {
        // 按模式设置暂停和播放时能否拖动 AB 循环
        if (mode == EAiMode.Stuck || mode == EAiMode.StuckWithPhrases || mode == EAiMode.Growup) {
            (sheetView?.get() as? SheetPlayerView)?.setLoopABDragEnabledWhilePaused(true)
            (sheetView?.get() as? SheetPlayerView)?.setLoopABDragEnabledWhilePlaying(true)
        } else if (mode == EAiMode.Follow || mode == EAiMode.Free) {
            (sheetView?.get() as? SheetPlayerView)?.setLoopABDragEnabledWhilePaused(true)
            (sheetView?.get() as? SheetPlayerView)?.setLoopABDragEnabledWhilePlaying(false)
        } else {
            (sheetView?.get() as? SheetPlayerView)?.setLoopABDragEnabledWhilePaused(false)
            (sheetView?.get() as? SheetPlayerView)?.setLoopABDragEnabledWhilePlaying(false)
            (sheetView?.get() as? SheetPlayerView)?.setLoopABTipsEnabled(false)
        }
        // 按模式设置是否显示 AB 循环提示
        if (end) {
            if (mode == EAiMode.Stuck || mode == EAiMode.StuckWithPhrases || mode == EAiMode.Growup || mode == EAiMode.Follow || mode == EAiMode.Free) {
                sheetView?.get()?.setLoopABTipsEnabled(true)
            } else {
                sheetView?.get()?.setLoopABTipsEnabled(false)
            }
        } else {
            if (mode == EAiMode.Stuck || mode == EAiMode.StuckWithPhrases || mode == EAiMode.Growup) {
                sheetView?.get()?.setLoopABTipsEnabled(true)
            } else {
                sheetView?.get()?.setLoopABTipsEnabled(false)
            }
        }
    }

    /**
     * Only records the latest state; nothing else in this class acts on it.
     */
    override fun onCursorStateUpdate(cursorState: CursorState) {
        this.cursorState = cursorState
    }

    override fun isRecording(): Boolean {
        return INativeAi.instance().nativeAiIsRecording(pointer)
    }

    override fun isStarted(): Boolean {
        return INativeAi.instance().nativeAiIsStarted(pointer)
    }

    override fun isPaused(): Boolean {
        return INativeAi.instance().nativeAiIsPaused(pointer)
    }

    /**
     * Takes no playbackId; native code uses the one it already holds.
     */
    override fun practisePhraseMessy(messyIndex: Int, step: Int) {
        log("Ai practisePhraseMessy(messyIndex=$messyIndex, step=$step)")
        INativeAi.instance().nativeAiPractisePhraseMessy(pointer, messyIndex, step)
    }

    /**
     * State shared by every Ai instance in the process.
     */
    companion object {
        private var playbackDir: String? = null

        /**
         * Deletes the target first and then copies in 1024-byte chunks until read returns 0 or -1.
         * Any exception is printed and swallowed, so a failed open leaves no file and a failed
         * read leaves a partial one.
         */
        private fun copyAssetsToFile(context: Context, assetsPath: String, targetFile: File) {
            try {
                targetFile.parentFile?.mkdirs()
                targetFile.delete()
                val istream = context.assets.open(assetsPath)
                val ostream = FileOutputStream(targetFile)
                istream.use {
                    ostream.use {
                        val buffer = ByteArray(1024)
                        var length: Int
                        do {
                            length = istream.read(buffer)
                            if (length > 0) {
                                ostream.write(buffer, 0, length)
                                ostream.flush()
                            }
                        } while (length > 0)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Sets the work directory first, so a lookup works before any Ai has been constructed.
         */
        internal fun findPlaybackById(context: Context, playbackId: Long): Long {
            setupWorkingDirectory(context)
            return INativeAi.instance().nativeAiFindPlaybackById(playbackId)
        }

        /**
         * Same ordering as findPlaybackById: the work directory is set before the native lookup.
         */
        internal fun findPlaybackByScoreId(context: Context, scoreId: Long): Long {
            setupWorkingDirectory(context)
            return INativeAi.instance().nativeAiFindPlaybackByScoreId(scoreId)
        }

        /**
         * Runs once per process. The first context's filesDir/playback is sent to native code, and
         * later calls return at once, whatever context they pass.
         */
        internal fun setupWorkingDirectory(context: Context) {
            if (playbackDir == null) {
                val dir = "${context.filesDir.absolutePath}/playback"
                INativeAi.instance().nativeAiSetPlaybackWorkDirectory(dir)
                playbackDir = dir
            }
        }
    }

    /**
     * With a null modelPath, the test and accompany models are copied from assets under ai/model
     * on every construction, overwriting earlier copies. piano.tflite and the classifier are not
     * copied here; only their default paths are computed.
     */
    private fun init(
        context: Context,
        modelPath: String? = null, classifierPath: String? = null,
        isServiceContext: Boolean = false) {

        val finalModelPath: String = modelPath ?: File(context.filesDir, "model/piano.tflite").absolutePath
        if (modelPath == null) {
            val testModel = "model/test.tflite"
            val file = File(context.filesDir, testModel)
            copyAssetsToFile(context, "ai/$testModel", file)
            file.absolutePath
        }
        if (modelPath == null) {
            val accompanyModel = "model/accompany.tflite"
            val file3 = File(context.filesDir, accompanyModel)
            copyAssetsToFile(context, "ai/$accompanyModel", file3)
            file3.absolutePath
        }
        val finalClassifierPath: String = classifierPath ?: File(context.filesDir, "model/classifier.tflite").absolutePath
        innerInit(context,
            finalModelPath,
            finalClassifierPath,
            isServiceContext)
    }

    /**
     * Creates the native object, then registers every callback before anything that could make
     * native code emit events. Next it initializes MIDI, turns off speakerphone and Bluetooth SCO
     * routing, sets the product flag and finally selects the playback.
     */
    @SuppressLint("MissingPermission")
    private fun innerInit(context: Context, modelPath: String, classifierPath: String, isServiceContext: Boolean) {
        pointer = INativeAi.instance().nativeAiCreate(modelPath, classifierPath, sampleRate, bufferSize)

        INativeAi.instance().nativeAiSetStateCallback(pointer, nativeAiStateCallback)
        INativeAi.instance().nativeAiSetKeyDetectionCallback(pointer, nativeAiKeyDetectionCallback)
        INativeAi.instance().nativeAiSetColorResetCallback(pointer, nativeColorResetCallback)
        INativeAi.instance().nativeAiSetColorRemoveCallback(pointer, nativeColorRemoveCallback)
        INativeAi.instance().nativeAiSetColorAddCallback(pointer, nativeColorAddCallback)
        INativeAi.instance().nativeAiSetReportNotesCallback(pointer, nativeReportNotesCallback)
        INativeAi.instance().nativeAiSetReportScoreCallback(pointer, nativeReportScoreCallback)

        INativeAi.instance().nativeAiSetPlaybackTrackCallback(pointer, nativePlaybackTrackCallback)
        INativeAi.instance().nativeAiSetNoteCallback(pointer, nativeNoteCallback)
        INativeAi.instance().nativeAiSetStuckModeReportCallback(pointer, nativeStuckModeReportCallback)
        INativeAi.instance().nativeAiSetStuckModeRemindCallback(pointer, nativeStuckModeRemindCallback)
        INativeAi.instance().nativeAiSetStaticStuckModeRemindCallback(pointer, nativeStaticStuckModeRemindCallback)

        INativeAi.instance().nativeAiSetFollowModeChordMatchCallback(pointer, nativeFollowModeChordMatchCallback)
        INativeAi.instance().nativeAiSetStuckModeChordSkippedCallback(pointer, nativeStuckModeChordSkippedCallback)
        INativeAi.instance().nativeAiSetStuckModeNotesRepeatedErrorCallback(pointer, nativeStuckModeNotesRepeatedErrorCallback)
        INativeAi.instance().nativeAiSetStuckModeFlashCursorCallback(pointer, nativeStuckModeFlashCursorCallback)
        INativeAi.instance().nativeAiSetChordNotesPlayedCallback(pointer, nativeChordNotesPlayedCallback)

        INativeAi.instance().nativeAiSetFollowModeReportCallback(pointer, nativeFollowModeReportCallback)

        INativeAi.instance().nativeAiSetShowStarsCallback(pointer, nativeShowStarsCallback)
        INativeAi.instance().nativeAiSetRecognizingMeasureCallback(pointer, nativeRecognizingMeasureCallback)
        INativeAi.instance().nativeAiSetLoopABCallback(pointer,nativeAiSetLoopABCallback)
        INativeAi.instance().nativeAiSetMessyPracticeStepCallback(pointer,nativeAiSetMessyPracticeStepCallback)
        INativeAi.instance().nativeAiSetPhrasePracticeStepCallback(pointer,nativeAiSetPhrasePracticeStepCallback)
        INativeAi.instance().nativeAiSetMessyPracticeCallback(pointer,nativeAiSetMessyPracticeCallback)
        INativeAi.instance().nativeAiSetCenterCDetectCallback(pointer,nativeAiSetCenterCDetectCallback)
        INativeAi.instance().nativeAiSetPlaybackZipDownloadCallback(pointer,nativeAiSetPlaybackZipDownloadCallback)
        INativeAi.instance().nativeAiSetTrialEndCallback(pointer,nativeAiSetTrialEndCallback)
        INativeAi.instance().nativeAiSetNoteHitRateCallback(pointer,nativeAiSetNoteHitRateCallback)
        INativeAi.instance().nativeAiSetUploadProgressCallback(pointer, nativeAiSetUploadProgressCallback)

        // Receives the isServiceContext value that init was given.
        IMidi.initialize(context, isServiceContext)


        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        am?.apply {
            isSpeakerphoneOn = false
            isBluetoothScoOn = false
        }

        val currentProduct = Security.getCurrentProductId(context)
        Log.i("xmlscore","AI.kt getCurrentProductId currentProduct="+ currentProduct)
        // One of the two listed products sends false; every other product id sends true.
        if (currentProduct == Product.SHEETREADER || currentProduct == Product.LEBAOER) {
            INativeAi.instance().nativeAiSetAIProp(pointer, false)
        } else {
            INativeAi.instance().nativeAiSetAIProp(pointer, true)
        }



        // With a positive playbackId, the four branches cover each combination of zipUrl and
        // withMessy. For example, id 5 with a non-empty zipUrl and withMessy selects
        // nativeAiPractiseMessiesWithZipUrl. A negative id skips them and ignores zipUrl in the
        // last branch, and an id of 0 selects nothing.
        log("[Ai]playbackId=${playbackId}, zipUrl=${zipUrl}, withMessy=${withMessy}")
        if(zipUrl != "" && playbackId > 0 && withMessy){
            INativeAi.instance().nativeAiPractiseMessiesWithZipUrl(pointer, playbackId, zipUrl)
        }else if(zipUrl != "" && playbackId > 0 && !withMessy){
            INativeAi.instance().nativeAiSetPlaybackZipUrl(pointer, playbackId, zipUrl)
        }else if(zipUrl == "" && playbackId > 0 && withMessy){
            INativeAi.instance().nativeAiPractiseMessies(pointer, playbackId)
        }else if(zipUrl == "" && playbackId > 0 && !withMessy){
            INativeAi.instance().nativeAiSetPlayback(pointer, playbackId)
        }
        else if(playbackId != 0L){
            when (withMessy) {
                true -> INativeAi.instance().nativeAiPractiseMessies(pointer, playbackId)
                else -> INativeAi.instance().nativeAiSetPlayback(pointer, playbackId)
            }
        }

    }

}
