/*
 * Wraps a native sheet-music player reached through JNA. INativePlayer declares the native entry
 * points and the shapes of the native callbacks. SheetPlayer owns one native handle, forwards most
 * public calls straight to the matching native function, and turns native callbacks into
 * main-thread deliveries to weakly held listeners and views. Construction must finish first: it
 * copies soundfont assets once per process, creates the handle, registers soundfonts and each
 * callback object it holds, and attaches MIDI. Loading runs on an IO coroutine and returns at
 * once; results come back through the callbacks or through polling onGetWaterfallEvents. The
 * companion keeps process-wide state shared by all instances: the last created handle, the headset
 * flag, the copy flag and the volume preferences.
 */
package renrevel.library.sheetplayer

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log
import renrevel.library.midi.IMidi
import renrevel.library.midi.Midi
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Pointer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import nativeref.IntReference
import nativeref.createNativeAi
import nativeref.createNativePlayer
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.max
import kotlin.math.min

/**
 * Serves both the player interface and IWaterfallCallback; the waterfall side is answered by
 * onGetWaterfallEvents, which polls the native player. The initMidi constructor flag reaches only
 * IMidi.initialize during construction; each load overload takes its own initMidi value for the
 * native load.
 */
class SheetPlayer(context: Context, initMidi: Boolean) : ISheetPlayer, IWaterfallCallback {
    /**
     * JNA binding for the native player library, reached through instance(). JNA matches each
     * declaration to a native function by its name and passes arguments by position, so renaming a
     * method or reordering or retyping its parameters changes what the native side receives. Most
     * methods take the handle from nativePlayerCreate as their first argument, and SheetPlayer
     * passes its pointer field there.
     */
    interface INativePlayer: Library {
        /**
         * First of the callback shapes. Each is a JNA Callback with one method, and each receives
         * a callee pointer first; the handlers in SheetPlayer never read it. The state handler
         * forwards only status and drops param.
         */
        interface NativeStateCallback: Callback {
            fun onState(callee: Pointer?, status: Int, param: Int)
        }

        /**
         * Handled by nativeNoteCallback, which passes only pressed, key and track on to
         * deliverNote; the other values stay inside the handler.
         */
        interface NativeNoteCallback : Callback {
            fun onNote(
                callee: Pointer?,
                pressed: Boolean,
                key: Int,
                velocity: Int,
                track: Int,
                measureNumber: Int,
                noteIndex: Int,
                upDown: Int
            )
        }

        /**
         * The cursor offset arrives as a Double, while every scroll callback below carries its
         * measure offset as an Int.
         */
        interface NativeCursorCallback : Callback {
            fun onCursor(
                callee: Pointer?,
                measureIndex: Int,
                noteIndex: Int,
                measureOffset: Double
            )
        }

        /**
         * Handled by dispatchScroll, which acts only while a SheetPlayerView is set and
         * activeViewIndex is 0.
         */
        interface NativeScrollCallback : Callback {
            fun onScroll(callee: Pointer?, measureIndex: Int, noteIndex: Int, measureOffset: Int)
        }

        /**
         * Handled by dispatchScrollTo, which scrolls the view to the measure, note index and
         * offset given here.
         */
        interface NativeScrollToCallback : Callback {
            fun onScrollTo(
                callee: Pointer?,
                measureIndex: Int,
                noteIndex: Int,
                measureOffset: Int,
                width: Int,
                height: Int,
                spaceForCursorLineRight: Int
            )
        }

        /**
         * Carries a start and an end position; dispatchScrollFromTo passes both triples to the
         * view in the same order.
         */
        interface NativeScrollFromToCallback : Callback {
            fun onScrollFromTo(
                callee: Pointer?,
                fromMeasureIndex: Int,
                fromNoteIndex: Int,
                fromMeasureOffset: Int,
                toMeasureIndex: Int,
                toNoteIndex: Int,
                toMeasureOffset: Int,
                width: Int,
                height: Int,
                spaceForCursorLineRight: Int
            )
        }

        /**
         * Because JNA passes values by position, the fourth and fifth integers after the callee
         * arrive in the SheetPlayer handler under the names toMeasureIndex and lastIndex.
         */
        interface NativeScrollByMeasureCallback : Callback {
            fun onScrollByMeasure(
                callee: Pointer?,
                measureIndex: Int,
                noteIndex: Int,
                measureOffset: Int,
                measureCount: Int,
                spaceForCursorLineRight: Int
            )
        }

        /**
         * measureNums and measureWidths point to two native int arrays of length entries each,
         * paired by position; the handler copies them into a map before leaving the native call.
         */
        interface NativeMeasureCallback : Callback {
            fun onMeasure(
                callee: Pointer?,
                line: Int,
                measureNums: Pointer?,
                measureWidths: Pointer?,
                length: Int
            )
        }
        /**
         * The seek, countdown, tempo and notify-event shapes below each carry plain integers,
         * which their handlers post unchanged to the main thread.
         */
        interface NativeSeekChangeCallback : Callback {
            fun onSeekChange(callee: Pointer?, time: Int)
        }
        interface NativeCountDownCallback : Callback {
            fun onCountDown(callee: Pointer?, beat: Int, lastBeat: Int)
        }
        interface NativeTempoChangeCallback : Callback {
            fun onTempoChange(callee: Pointer?, tempo: Int)
        }
        interface NativeNotifyEventCallback : Callback {
            fun onNotifyEvent(callee: Pointer?, event: Int)
        }

        /**
         * The error and status shapes carry three strings that may be null; the handlers drop the
         * whole event if any of them is null.
         */
        interface NativeDebuggerErrorCallback : Callback {
            fun onError(
                callee: Pointer?,
                msg: String?, data1: String?, data2: Int, data3: Int, data4: String?
            )
        }

        interface NativeDebuggerStatusCallback : Callback {
            fun onStatus(
                callee: Pointer?,
                msg: String?, data1: String?, data2: Int, data3: Int, data4: String?
            )
        }

        /**
         * The rectangle, progress and two strings describe one phrase; the handler replaces a null
         * tonality or desc with an empty string before delivery.
         */
        interface NativePhraseCallback : Callback {
            fun onPhrase(
                callee: Pointer?,
                index: Int, left: Int, top: Int, right: Int, bottom: Int, progress: Int,
                tonality: String?, desc: String?
            )
        }

        interface NativeTrialEndCallback : Callback {
            fun onTrialEnd(callee: Pointer?, state: Int)
        }

        /**
         * The MP3 and lyric progress shapes share the same time, duration and remain triple, each
         * passed through unchanged.
         */
        interface NativeMp3PlayerProgressCallback : Callback {
            fun onMp3Progress(callee: Pointer?, time: Int, duration: Int, remain: Int)
        }
        interface NativeLyricPlayerProgressCallback : Callback {
            fun onLyricProgress(callee: Pointer?, time: Int, duration: Int, remain: Int)
        }
        /**
         * lights is a bit mask; the handler splits its lowest seven bits into seven booleans
         * before calling the listener.
         */
        interface NativeDcgFingerCallback : Callback {
            fun onDcgFinger(
                callee: Pointer?, on: Boolean, note: Int, type: Int,
                lights: Int,
                octaveAlter: Int, semiAlter: Int,
                octave: Int, step: Int, alter: Int,
                tonality: String?
            )
        }

        interface NativeLyricsSentenceCallback: Callback {
            fun onLyricsSentence(callee: Pointer?, index: Int)
        }
        /**
         * The slice values, including the one named ptr, are plain integers and are passed to the
         * lyrics listener as they arrive.
         */
        interface NativeLyricsSliceCallback : Callback {
            fun onLyricsSlice(callee: Pointer?, length: Int, type: Int, ptr: Int, line: Int, index: Int)
        }

        /**
         * frameBuffer points to bufferLength bytes of pixel data that the handler copies out
         * during the call and writes into an ARGB_8888 bitmap of width by height.
         */
        interface NativeDemoVideoFrameCallback : Callback {
            fun onVideoFrame(callee: Pointer?, frameBuffer: Pointer?, bufferLength: Int, width: Int, height: Int, isKey: Boolean)
        }

        /**
         * The binding is built on first use by createNativePlayer and then reused by every
         * SheetPlayer; Kotlin's lazy is synchronized by default, so concurrent first calls still
         * get one instance.
         */
        companion object {
            private val INSTANCE: INativePlayer by lazy { createNativePlayer() }

            fun instance() = INSTANCE
        }

        /**
         * Called once during construction with flag values that depend on the product id read from
         * Security.
         */
        fun nativeSetPlayerProp(ptr: Pointer?, on: Boolean, c: Boolean)

        /**
         * Returns the handle that construction stores in both the instance pointer and the
         * companion g_pointer.
         */
        fun nativePlayerCreate(): Pointer?

        fun nativePlayerDestroy(ptr: Pointer?)

        fun nativePlayerInit(ptr: Pointer?): Boolean

        /**
         * Receives the native pointer of the Midi instance, or null when IMidi.getInstance() does
         * not return a Midi.
         */
        fun nativePlayerAttachMidi(ptr: Pointer?, midi: Pointer?)

        fun nativePlayerDetachMidi(ptr: Pointer?)

        /**
         * Called from an IO coroutine by the load overloads; lyricPath is null when no lyric file
         * was given or fetched.
         */
        fun nativePlayerLoad(ptr: Pointer?, xmlPath: String, lyricPath: String?, initMidi: Boolean): Boolean

        fun nativePlayerPreparePlay(ptr: Pointer?)
        fun nativePlayerStart(ptr: Pointer?)
        fun nativePlayerPause(ptr: Pointer?)
        fun nativePlayerResetPlay(ptr: Pointer?)

        fun nativePlayerScrollToFirstPlayChord(ptr: Pointer?): Boolean
        fun nativePlayerSeekToFirstPlayChord(ptr: Pointer?): Boolean
        fun nativePlayerSeekTo(ptr: Pointer?, time: Float)
        fun nativePlayerNoteOn(ptr: Pointer?, note: Short, velocity: Short)
        fun nativePlayerNoteOff(ptr: Pointer?, note: Short)

        fun nativePlayerSwitchToWaterfallMode(ptr: Pointer?, wf: Boolean)
        /**
         * Returns a pointer to packed event data and fills four out-values; onGetWaterfallEvents
         * reads type as the event count, time and gapTime as timing, and changed as a flag.
         */
        fun nativePlayerGetWaterfallEvents(ptr: Pointer?, type: IntReference, time: IntReference, gapTime: IntReference, changed: IntReference): Pointer?

        fun nativePlayerGetCurrentChord(ptr: Pointer?): Int
        fun nativePlayerMoveToNextChord(ptr: Pointer?)
        fun nativePlayerMoveChord(ptr: Pointer?, delta: Int): Boolean
        fun nativePlayerSeekToChord(ptr: Pointer?, index: Int): Boolean

        fun nativePlayerSendControlEvent(ptr: Pointer?, channel: Int, controller: Int, value: Int)

        fun nativePlayerEnableAllTones(ptr: Pointer?, enable: Boolean)
        fun nativePlayerIsAutoPedal(ptr: Pointer?): Boolean
        fun nativePlayerSetAutoPedal(ptr: Pointer?, enable: Boolean)

        fun nativePlayerLoadLyric(ptr: Pointer?, path: String): Boolean
        fun nativePlayerStopLyric(ptr: Pointer?): Boolean
        fun nativePlayerPlayLyric(ptr: Pointer?, channel: Int, play: Boolean): Boolean
        fun nativePlayerReleaseLyric(ptr: Pointer?): Boolean

        fun nativePlayerPlayLyricAlone(ptr: Pointer?, channel: Int, play: Int): Boolean
        fun nativePlayerStopLyricAlone(ptr: Pointer?): Boolean
        fun nativePlayerPauseLyricAlone(ptr: Pointer?): Boolean
        fun nativePlayerSetLyricVolume(ptr: Pointer?, volume: Float): Boolean
        fun nativePlayerGetLyricVolume(ptr: Pointer?): Float
        fun nativePlayerIsLyricPlaying(ptr: Pointer?): Boolean
        fun nativePlayerGetLyricPlayerState(ptr: Pointer?): Int

        fun nativePlayerIgnoreTempoChange(ptr: Pointer?, flag: Boolean)

        fun nativeReadXml(path: String): Pointer?
        fun nativeReleaseXml(ptr: Pointer?)

        /**
         * Each setter hands the native side one callback object; SheetPlayer passes objects stored
         * in its own fields, so they stay reachable for as long as the player instance lives.
         */
        fun nativePlayerSetStateCallback(ptr: Pointer?, callback: NativeStateCallback?)
        fun nativePlayerSetNoteCallback(ptr: Pointer?, callback: NativeNoteCallback?)
        fun nativePlayerSetCursorCallback(ptr: Pointer?, callback: NativeCursorCallback?)
        fun nativePlayerSetScrollCallback(ptr: Pointer?, callback: NativeScrollCallback?)
        fun nativePlayerSetScrollToCallback(ptr: Pointer?, callback: NativeScrollToCallback?)
        fun nativePlayerSetScrollFromToCallback(ptr: Pointer?, callback: NativeScrollFromToCallback?)
        fun nativePlayerSetScrollByMeasureCallback(ptr: Pointer?, callback: NativeScrollByMeasureCallback?)
        fun nativePlayerSetMeasureCallback(ptr: Pointer?, callback: NativeMeasureCallback?)
        fun nativePlayerSetSeekChangeCallback(ptr: Pointer?, callback: NativeSeekChangeCallback?)
        fun nativePlayerSetTempoChangeCallback(ptr: Pointer?, callback: NativeTempoChangeCallback?)

        fun nativePlayerSetCountDownCallback(ptr: Pointer?, callback: NativeCountDownCallback?)
        /**
         * Both mode and sound are passed as enum ordinals by setCountDownMode, with 0 sent for
         * sound by the one-argument overload.
         */
        fun nativePlayerSetCountDownMode(ptr: Pointer?, countDownMode: Int, countDownSound: Int)

        fun nativePlayerEnableDebug(ptr: Pointer?, enable: Boolean)
        fun nativePlayerEnableLoopABPreStart(ptr: Pointer?, enable: Boolean)
        fun nativePlayerEnableLoopABPostEnd(ptr: Pointer?, enable: Boolean)
        fun nativePlayerLoopABMeasure(ptr: Pointer?, startMeasureNum: Int, finishMeasureNum: Int)
        fun nativePlayerLoopABMeasureAndIndex(ptr: Pointer?, startMeasureNum: Int, finishMeasureNum: Int, startNoteIndex: Int, finishNoteIndex: Int)
        fun nativePlayerLoopABCancel(ptr: Pointer?)

        fun nativePlayerSetPhraseCallback(ptr: Pointer?, callback: NativePhraseCallback?)
        fun nativePlayerSwitchToPhrase(ptr: Pointer?, index: Int): Boolean
        fun nativePlayerGetPhrasesCount(ptr: Pointer?): Int
        /**
         * getPhrasesDesc calls this with indices starting at 1, not 0.
         */
        fun nativePlayerGetPhraseDesc(ptr: Pointer?, index: Int): String
        fun nativePlayerGetPhrasesJson(ptr: Pointer?): String
        fun nativePlayerGetPhraseData(ptr: Pointer?, index: Int): Long

        fun nativePlayerScrollToBeginAtEnd(ptr: Pointer?, scroll: Boolean)

        fun nativePlayerGetMp3Duration(ptr: Pointer?): Int
        fun nativePlayerGetMp3Time(ptr: Pointer?): Int
        fun nativePlayerLoadMp3(ptr: Pointer?, path: String): Boolean
        fun nativePlayerMp3SeekTo(ptr: Pointer?, time: Int)
        fun nativePlayerPrepareMp3Player(ptr: Pointer?)
        fun nativePlayerSetMp3ProgressCallback(ptr: Pointer?, callback: NativeMp3PlayerProgressCallback?)

        fun nativePlayerLoadDemoVideo(ptr: Pointer?, path: String, showFirstFrame: Boolean): Boolean
        fun nativePlayerSetDemoVideoFrameCallback(ptr: Pointer?, callback: NativeDemoVideoFrameCallback?)
        fun nativePlayerSetDemoVideoVolume(ptr: Pointer?, volume: Float): Boolean
        fun nativePlayerSetDemoVideoMute(ptr: Pointer?, mute: Boolean): Boolean
        fun nativePlayerIsDemoVideoMute(ptr: Pointer?): Boolean
        fun nativePlayerGetDemoVideoVolume(ptr: Pointer?): Float
        fun nativePlayerSetDemoVideoTimestampDelta2Midi(ptr: Pointer?, delta: Int)
        fun nativePlayerGetDemoVideoFirstFrame(ptr: Pointer?): Boolean

        fun nativePlayerSetChannelVolume(ptr: Pointer?, channel: Int, volume: Float)
        fun nativePlayerGetChannelVolume(ptr: Pointer?, channel: Int): Float
        fun nativePlayerSetTrackVolume(ptr: Pointer?, track: Int, volume: Float)
        fun nativePlayerGetTrackVolume(ptr: Pointer?, track: Int): Float
        fun nativePlayerSetMute(ptr: Pointer?, mute: Boolean)
        fun nativePlayerIsMute(ptr: Pointer?): Boolean
        fun nativePlayerSetVolume(ptr: Pointer?, volume: Float)
        fun nativePlayerGetVolume(ptr: Pointer?): Float


        fun nativeDebuggerSetErrorCallback(ptr: Pointer?, callback: NativeDebuggerErrorCallback?)
        fun nativeDebuggerSetStatusCallback(ptr: Pointer?, callback: NativeDebuggerStatusCallback?)

        fun nativePlayerSetSingleLineMode(ptr: Pointer?, enable: Boolean)

        fun nativePlayerSetTempo(ptr: Pointer?, tempo: Int)
        fun nativePlayerSetDisabledRepeat(ptr: Pointer?, disable: Boolean)
        fun nativePlayerGetTempo(ptr: Pointer?): Int
        fun nativePlayerHasHarmony(ptr: Pointer?): Boolean

        fun nativePlayerGetChannelCount(ptr: Pointer?): Int
        fun nativePlayerGetUnEmptyTrackCount(ptr: Pointer?): Int
        fun nativePlayerGetAllTrackCount(ptr: Pointer?): Int
        fun nativePlayerGetTransposition(ptr: Pointer?): Int
        fun nativePlayerGetChannelProgram(ptr: Pointer?, channel: Int): Int
        fun nativePlayerMapChannel2OtherInstrument(ptr: Pointer?, channel: Int, instrument: Int)
        fun nativePlayerGetChromaticByProgram(ptr: Pointer?, program: Int): String?
        fun nativePlayerGetSupportedTracks(ptr: Pointer?, channel: Int): Int

        fun nativePlayerGetCountdownDuration(ptr: Pointer?): Int
        fun nativePlayerGetCountdownBeatTime(ptr: Pointer?): Int
        /**
         * These three countdown queries take an ECountDownMode ordinal, passed by the matching
         * getters below.
         */
        fun nativePlayerGetCountdownDurationWithMode(ptr: Pointer?, countdownDuration: Int): Int
        fun nativePlayerGetCountdownBeatTimeWithMode(ptr: Pointer?, countDownMode: Int): Int
        fun nativePlayerGetCountdownBeatCountWithMode(ptr: Pointer?, countDownMode: Int): Int
        fun nativePlayerPlayCountdownSound(ptr: Pointer?, beatDuration: Int, volumeAndSpeed: Int): Boolean
        fun nativePlayerSetMetronomeBpm(ptr: Pointer?, bpm: Float)
        fun nativePlayerStartMetronome(ptr: Pointer?, on: Boolean)
        fun nativePlayerPlayMetronome(ptr: Pointer?, on: Boolean): Boolean
        fun nativePlayerSetMetronomeOn(ptr: Pointer?, on: Boolean)
        fun nativePlayerIsMetronomeOn(ptr: Pointer?): Boolean
        fun nativePlayerSetMetronomeBeat(ptr: Pointer?, beats: Int, beatNote: Int)
        fun nativePlayerGetMetronomeVolume(ptr: Pointer?): Float
        fun nativePlayerSetMetronomeVolume(ptr: Pointer?, volume: Float)

        fun nativePlayerSetEnabledTrack(ptr: Pointer?, track: Int)
        fun nativePlayerSetEnabledChannel(ptr: Pointer?, channel: Int)
        fun nativePlayerGetEnabledTrack(ptr: Pointer?): Int
        fun nativePlayerGetEnabledChannel(ptr: Pointer?): Int

        fun nativePlayerSetTrialEndCallback(ptr: Pointer?, callback: NativeTrialEndCallback?)
        fun nativePlayerStopAtTrialEnd(ptr: Pointer?, stop: Boolean)
        fun nativePlayerSetTrialMeasureCount(ptr: Pointer?, aiMeasureCount: Int, graceMeasureCount: Int)
        fun nativePlayerGetAiTrialMeasureCount(ptr: Pointer?): Int
        fun nativePlayerGetTrialMeasureCount(ptr: Pointer?): Int

        /**
         * Returns one string of types separated by ";", which getAccompanimentTypes splits into a
         * list.
         */
        fun nativePlayerGetAccompanimentTypes(ptr: Pointer?): String
        fun nativePlayerGetAccompanimentTypeName(ptr: Pointer?, type: String): String?
        fun nativePlayerSetAccompanimentTypeVolume(ptr: Pointer?, type: String, volume: Float)
        fun nativePlayerGetAccompanimentVolume(ptr: Pointer?): Float
        fun nativePlayerSetAccompanimentVolume(ptr: Pointer?, volume: Float)
        fun nativePlayerGetAccompanimentChannelCount(ptr: Pointer?): Int
        fun nativePlayerIsAccompanimentMute(ptr: Pointer?): Boolean
        fun nativePlayerSetAccompanimentMute(ptr: Pointer?, mute: Boolean)

        fun nativePlayerGetTonality(ptr: Pointer?): String
        fun nativePlayerGetOriginalTonality(ptr: Pointer?): String
        fun nativePlayerChangeTonality(ptr: Pointer?, tonality: String?): Boolean
        fun nativePlayerGetChangedOctave(ptr: Pointer?):Int
        fun nativePlayerChangeOctave(ptr: Pointer?, i:Int):Boolean

        fun nativePlayerGetCurrentTime(ptr: Pointer?): Int
        fun nativePlayerGetCurrentTick(ptr: Pointer?): Int
        fun nativePlayerGetCurrentPhrase(ptr: Pointer?): Int
        fun nativePlayerGetLastPhrase(ptr: Pointer?): Int

        fun nativePlayerSetLoopAll(ptr: Pointer?, loop: Boolean)
        fun nativePlayerIsLoopAll(ptr: Pointer?): Boolean
        fun nativePlayerGetDuration(ptr: Pointer?): Int

        fun nativePlayerGetState(ptr: Pointer?): Int
        fun nativePlayerIsReady(ptr: Pointer?): Boolean

        fun nativePlayerGetSpeed(ptr: Pointer?): Float
        fun nativePlayerSetSpeed(ptr: Pointer?, speed: Float)
        fun nativePlayerGetInitialTempo(ptr: Pointer?): Int
        fun nativePlayerSetInitialTempo(ptr: Pointer?, tempo: Int)
        fun nativePlayerIsDisabledRepeat(ptr: Pointer?): Boolean

        fun nativePlayerGetBlackKeys(ptr: Pointer?): String
        fun nativePlayerIsAutoFingerSupported(ptr: Pointer?): Boolean
        fun nativePlayerGetMidiData(ptr: Pointer?): String
        fun nativePlayerGetXmlData(ptr: Pointer?): String
        fun nativePlayerGetFingerXmlData(ptr: Pointer?): String

        fun nativePlayerSoundOnPlaceTo(ptr: Pointer?, sound: Boolean)
        fun nativePlayerPlaceTo(ptr: Pointer?, channel: Int, measureNum: Int, force: Boolean)
        fun nativePlayerPlaySoundEffect(ptr: Pointer?, path: String, channel: Int): Boolean

        fun nativePlayerSetTransposition(ptr: Pointer?, semitone: Short)

        fun nativePlayerLog(ptr: Pointer?, msg: String)
        fun nativePlayerSetupProgramSoundfont(ptr: Pointer?, instrument: Int, path: String)
        /**
         * Construction passes three absolute soundfont paths here; the public setupSoundfont
         * passes its one path followed by two empty strings.
         */
        fun nativePlayerSetupSoundfont(ptr: Pointer?, soundfont: String?, sounds: String, voice: String)

        fun nativePlayerShowCursorLine(ptr: Pointer?, enable: Boolean)
        /**
         * Returns a pointer to count ints; getChannels copies exactly that many values and treats
         * a null pointer or a count of zero or less as empty.
         */
        fun nativePlayerGetChannels(ptr: Pointer?, count: IntReference?): Pointer?
        fun nativePlayerGetChannelTracks(ptr: Pointer?, channel: Int, count: IntReference?): Pointer?
        fun nativePlayerSetAccompanimentOffsetTime(ptr: Pointer?, ms: Int)
        fun nativePlayerGetAccompanimentChannelVolume(ptr: Pointer?, channel: Int): Float
        fun nativePlayerSetAccompanimentChannelVolume(ptr: Pointer?, channel: Int, volume: Float)
        fun nativePlayerGetAccompanimentPreludeRemain(ptr: Pointer?): Int
        fun nativePlayerGetAccompanimentPreludeDuration(ptr: Pointer?): Int
        fun nativePlayerHasAccompaniment(ptr: Pointer?): Boolean
        fun nativePlayerGetChannelName(ptr: Pointer?, channel: Int): String

        /**
         * Fills the two out-values, which getNoteRange returns as a pair in the order lowest,
         * highest.
         */
        fun nativePlayerGetNoteRange(ptr: Pointer?, minNote: IntReference?, maxNote: IntReference?)

        fun nativePlayerSetJianpuMode(ptr: Pointer?, jianpu: Int)
        fun nativePlayerSetInstrumentFifths(ptr: Pointer?, fifths: Int)

        fun nativePlayerSetSystemAudioVolume(ptr: Pointer?, volume: Float)
        fun nativePlayerSetMidiKeyboardVolume(ptr: Pointer?, volume: Float)
        fun nativePlayerSetDcgFingerType(ptr: Pointer?, left: Int, right: Int): Int

        fun nativePlayerSetLyricsSentenceCallback(ptr: Pointer?, callback: NativeLyricsSentenceCallback?)
        fun nativePlayerSetLyricsSliceCallback(ptr: Pointer?, callback: NativeLyricsSliceCallback?)
        fun nativePlayerGetLyricsSentenceCount(ptr: Pointer?): Int
        fun nativePlayerGetNextLyricsSentence(ptr: Pointer?): Int
        fun nativePlayerGetLyricsSentence(ptr: Pointer?, index: Int): String
        /**
         * Returns a native structure or null; getLyricsState converts a non-null result with
         * toLyricsState.
         */
        fun nativePlayerGetLyricsState(ptr: Pointer?): LyricsStateInner?
        fun nativePlayerSetLyricProgressCallback(ptr: Pointer?, callback: NativeLyricPlayerProgressCallback?)

        fun nativePlayerSetMidiChannelMode(ptr: Pointer?, mode: Int)
        fun nativePlayerSetDcgFingerCallback(ptr: Pointer?, callback: NativeDcgFingerCallback?)

        fun nativePlayerSetNotifyEventCallback(ptr: Pointer?, callback: NativeNotifyEventCallback?)
        fun nativePlayerIsChannelMute(ptr: Pointer?, channel: Int): Boolean
        fun nativePlayerSetChannelMute(ptr: Pointer?, channel: Int, mute: Boolean)

        /**
         * Takes no handle; construction calls it before nativePlayerCreate, and only when
         * BuildConfig.ENABLELOG is set.
         */
        fun nativePlayerSetTmpDir(path: String)
    }

    /**
     * Separate JNA binding, built lazily by createNativeAi and used here only by log, which passes
     * the player handle as callee.
     */
    interface INativeAi: Library {
        fun nativeAiLog(callee: Pointer?, msg: String?)
        companion object {
            private val INSTANCE : INativeAi by lazy { createNativeAi() }

            fun instance() :INativeAi {
                return INSTANCE
            }
        }
    }

    companion object {
        /**
         * Name of the private SharedPreferences file that holds both stored volumes under the two
         * keys below.
         */
        private const val PreferenceVolumeKey = "PreferenceVolumeKey"
        private const val AudioHeadsetVolume = "AudioHeadsetVolume"
        private const val MidiKeyboardVolume = "MidiKeyboardVolume"
        /**
         * Asset file names; each is copied from assets/sheetplayer/soundfont to filesDir/soundfont
         * under the same name, and construction passes those copied paths to the native player.
         */
        private const val soundfontName = "TimGM6mb.sf2"
        private const val soundsFileName = "sounds.sf2"
        private const val voiceFileName = "voice.sf2"
        private const val pianoSoundFontName = "Yamaha-Grand-Lite-v2.0.sf2"
        private const val cnSoundfontName = "TimGM_CN_v04.sf2"
        private const val muscoreLiteFontName = "MuseScore_Lite.sf2"

        /**
         * Clamps into 0..1, so 1.3 becomes 1.0, -0.2 becomes 0.0, and 0.5 stays 0.5.
         */
        fun validateVolume(volume: Float): Float {
            return min(max(volume, 0f), 1f)
        }
        /**
         * Stores only when the last checkHeadset call found a wired headset; it does not check
         * again itself, so call checkHeadset or getAudioVolume first if devices may have changed.
         * The value is clamped before storing.
         */
        fun setAudioVolume(context: Context, volume: Float) {
            if (!hasHeadset) return
            val sp = context.getSharedPreferences(PreferenceVolumeKey, Context.MODE_PRIVATE)
            sp.edit()
                .putFloat(AudioHeadsetVolume, validateVolume(volume))
                .apply()
        }
        /**
         * Re-checks the output devices, then returns 1 when no wired headset is present, otherwise
         * the stored headset volume, also 1 when nothing was stored.
         */
        fun getAudioVolume(context: Context): Float {
            checkHeadset(context)
            if (!hasHeadset) return 1f
            val sp = context.getSharedPreferences(PreferenceVolumeKey, Context.MODE_PRIVATE)
                ?: return 1f
            return sp.getFloat(AudioHeadsetVolume, 1f)
        }
        /**
         * Stores the clamped value, then also pushes the volume to the live native player when
         * g_pointer is set, so the change is heard without waiting for the next load.
         */
        fun setMidiKeyboardVolume(context: Context, volume: Float) {
            val sp = context.getSharedPreferences(PreferenceVolumeKey, Context.MODE_PRIVATE)
            sp.edit()
                .putFloat(MidiKeyboardVolume, validateVolume(volume))
                .apply()
            if (g_pointer != null) {
                INativePlayer.instance().nativePlayerSetMidiKeyboardVolume(g_pointer, volume)
            }
        }
        /**
         * Returns the stored keyboard volume, 0 when nothing has been stored yet;
         * setAudioMidiVolume sends this value to the native player.
         */
        fun getMidiKeyboardVolume(context: Context): Float {
            val sp = context.getSharedPreferences(PreferenceVolumeKey, Context.MODE_PRIVATE)
                ?: return 0f
            return sp.getFloat(MidiKeyboardVolume, 0f)
        }

        /**
         * Process-wide flag set after the first construction copies the soundfonts, so later
         * SheetPlayer instances skip the copy for the life of the process.
         */
        var copiedSoundFont = false
        /**
         * Replaces outFile with the asset's bytes; any exception is printed and swallowed, so a
         * failed copy gives no signal to the caller and may leave no file or a partial one.
         */
        private fun copyAssetsToFile(context: Context, assetsFilePath: String, outFile: File) {
            try {
                // Creates the soundfont directory on first use, then deletes any old copy so the
                // asset is always written fresh.
                outFile.parentFile?.mkdirs()
                if (outFile.exists()) {
                    outFile.delete()
                }
                val output = outFile.outputStream()
                context.assets.open(assetsFilePath).use { inputStream ->
                    output.use { outputStream ->
                        val buffer = ByteArray(1024)
                        var read: Int
                        // read returns -1 at the end of the asset, which ends the loop; each chunk
                        // of up to 1024 bytes is written and flushed before the next read.
                        do {
                            read = inputStream.read(buffer)
                            if (read > 0) {
                                outputStream.write(buffer, 0, read)
                                outputStream.flush()
                            }
                        } while (read > 0)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Copies the three base soundfonts; synchronized on the companion, like the six-file
         * variant below, so two copies cannot write the same files at once.
         */
        @Synchronized
        internal fun checkSoundFontFiles(context: Context) {
            val soundFontFile = File(context.filesDir, "soundfont/" + soundfontName)
            copyAssetsToFile(context, "sheetplayer/soundfont/" + soundfontName, soundFontFile)

            val soundsFile = File(context.filesDir, "soundfont/" + soundsFileName)
            copyAssetsToFile(context, "sheetplayer/soundfont/" + soundsFileName, soundsFile)

            val voiceFile = File(context.filesDir, "soundfont/" + voiceFileName)
            copyAssetsToFile(context, "sheetplayer/soundfont/" + voiceFileName, voiceFile)
        }

        /**
         * Copies all six soundfonts, the three base files plus the three program-specific ones;
         * construction calls this after Security.signatureValidate and only while copiedSoundFont
         * is false.
         */
        @Synchronized
        internal fun checkSoundFontFilesAfterSigature(context: Context) {
            val soundFontFile = File(context.filesDir, "soundfont/" + soundfontName)
            copyAssetsToFile(context, "sheetplayer/soundfont/" + soundfontName, soundFontFile)

            val soundsFile = File(context.filesDir, "soundfont/" + soundsFileName)
            copyAssetsToFile(context, "sheetplayer/soundfont/" + soundsFileName, soundsFile)

            val voiceFile = File(context.filesDir, "soundfont/" + voiceFileName)
            copyAssetsToFile(context, "sheetplayer/soundfont/" + voiceFileName, voiceFile)

            val pianoSoundFontFile = File(context.filesDir, "soundfont/" + pianoSoundFontName)
            copyAssetsToFile(context, "sheetplayer/soundfont/" + pianoSoundFontName, pianoSoundFontFile)

            val cnSoundFontFile = File(context.filesDir, "soundfont/" + cnSoundfontName)
            copyAssetsToFile(context, "sheetplayer/soundfont/" + cnSoundfontName, cnSoundFontFile)

            val mscoreSoundFontFile = File(context.filesDir, "soundfont/" + muscoreLiteFontName)
            copyAssetsToFile(context, "sheetplayer/soundfont/" + muscoreLiteFontName, mscoreSoundFontFile)
        }

        /**
         * Fetches url through ScoreFileManager and hands the resulting file, or null on failure,
         * to callback; a found file goes through readXML, so the callback then runs on an IO
         * coroutine.
         */
        internal fun fetchXML(
            context: Context,
            url: String,
            callback: (xmlFile: File?) -> Unit
        ) {
            Log.d("SheetPlayer", "fetchXML:$url")
            ScoreFileManager.fetchFile(context, url) { xmlFile: File? ->
                if (xmlFile != null) {
                    readXML(xmlFile, callback)
                } else {
                    callback(null)
                }
            }
        }

        /**
         * Does not parse anything; it only invokes callback with the same file on an IO dispatcher
         * thread.
         */
        internal fun readXML(
            file: File,
            callback: (xmlPtr: File?) -> Unit
        ) {
            GlobalScope.launch(Dispatchers.IO) {
                callback(file)
            }
        }

        /**
         * Handle of the most recently created native player, shared by all instances; set during
         * construction, cleared by destroy, and read by setMidiKeyboardVolume. With two players
         * alive it refers to the newer one.
         */
        var g_pointer: Pointer? = null
        /**
         * Result of the last checkHeadset call, shared by all instances and read by setAudioVolume
         * and getAudioVolume.
         */
        private var hasHeadset: Boolean = false

        /**
         * Walks the current output devices, logging each one, and sets hasHeadset true on the
         * first TYPE_WIRED_HEADSET; any other device type, or a missing AudioManager, leaves it
         * false.
         */
        fun checkHeadset(context: Context): Boolean {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            hasHeadset = false
            if (am != null) {
                val outputDevices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                for (device in outputDevices) {
                    val deviceType = device.type
                    Log.i("SheetPlayer", "checkHeadset deviceType: $deviceType productName: ${device.productName}")
                    if (deviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                        hasHeadset = true
                        break
                    }
                }
            }
            return hasHeadset
        }
    }

    /**
     * Last waterfall result, returned again by onGetWaterfallEvents when the native side reports
     * no change, with only its time fields refreshed.
     */
    private var watferfallData = WaterfallData(arrayOf(), 0, 0)

    /**
     * Only 0 lets the scroll dispatchers move the view; it starts at -1, so native scroll requests
     * are ignored until setWaterfallActiveView(0) is called.
     */
    private var activeViewIndex = -1
    /**
     * Main view target for scrolls, tonality, cursor line, repeat and phrase updates; both
     * waterfall setters clear it when given a view.
     */
    private var sheetPlayerView: WeakReference<ISheetView>? = null
    private var singleLineView: WeakReference<ISheetView>? = null
    private var multiLineView: WeakReference<ISheetView>? = null
    /**
     * State and note listeners are lists held through weak references; a listener with no other
     * strong reference is collected and silently stops receiving events, and its cleared reference
     * stays in the list.
     */
    internal var stateCallback = ArrayList<WeakReference<IStateCallback>>()
    internal var noteCallback = ArrayList<WeakReference<INoteCallback>>()
    /**
     * The single-listener callbacks below are also weak references; setting a new one replaces the
     * old, and passing null clears it.
     */
    internal var cursorCallback: WeakReference<ICursorCallback>? = null
    internal var measureCallback: WeakReference<IMeasureCallback>? = null
    private var trackCallback: WeakReference<ITrackCallback>? = null
    internal var mp3ProgressCallback: WeakReference<IMp3PlayerProgressCallback>? = null
    internal var countDownCallback: WeakReference<ICountDownCallback>? = null
    internal var debuggerCallback: WeakReference<IDebuggerCallback>? = null
    internal var phraseCallback: WeakReference<IPhraseCallback>? = null
    internal var trialEndCallback: WeakReference<IPlayerTrialEndCallback>? = null
    internal var lyricProgressCallback: WeakReference<ILyricPlayerProgressCallback>? = null
    internal var lyricsCallback: WeakReference<ILyricsCallback>? = null
    private var dcgFingerCallback: WeakReference<IDcgFingerCallback>? = null
    internal var videoFrameCallback: WeakReference<IDemoVideoFrameCallback>? = null
    internal var seekChangeCallback: WeakReference<ISeekChangeCallback>? = null
    /**
     * Separate from countDownCallback, which setCountDownCallback replaces; addCountDownCallback
     * and removeCountDownCallback manage this list.
     */
    internal var countDownCallbacks = ArrayList<WeakReference<ICountDownCallback>>()
    internal var tempoChangeCallback: WeakReference<ITempoChangeCallback>? = null
    internal var notifyEventCallback: WeakReference<INotifyEventCallback>? = null
    /**
     * Native handle from nativePlayerCreate; destroy sets it to null, and after that placeTo is
     * the only method here that checks for null before calling native code.
     */
    internal var pointer: Pointer?
    private val contextRef: WeakReference<Context>

    /**
     * Frame bitmaps written by the video callback; frameWidth and frameHeight record the size each
     * bitmap was created with, so a new bitmap is made only when the frame size changes.
     */
    internal var frameBitmap0: Bitmap? = null
    private var frameWidth0 = 0
    private var frameHeight0 = 0

    internal var frameBitmap1: Bitmap? = null
    private var frameWidth1 = 0
    private var frameHeight1 = 0

    /**
     * Even means the next frame goes into frameBitmap0, odd into frameBitmap1; the video callback
     * flips it on each frame that has data.
     */
    private var frameBitmapIndex = 0;

    /**
     * Like most handlers below, runs on whichever thread the native side calls from and posts the
     * work to the main thread, so listeners and views are touched only there.
     */
    private val nativeStateCallback = object: INativePlayer.NativeStateCallback {
        override fun onState(callee: Pointer?, status: Int, param: Int) {
            GlobalScope.launch(Dispatchers.Main) {
                notifyState(status)
            }
        }
    }

    /**
     * Forwards only pressed, key and track; deliverNote runs later on the main thread.
     */
    private val nativeNoteCallback = object: INativePlayer.NativeNoteCallback {
        override fun onNote(
            callee: Pointer?,
            pressed: Boolean,
            key: Int,
            velocity: Int,
            track: Int,
            measureNumber: Int,
            noteIndex: Int,
            upDown: Int
        ) {
            // Builds the note name (accidental, step, octave mark); the text is not used further
            var result: Any? = ""
            val steps = arrayOf("C", "D", "E", "F", "G", "A", "B")
            val lowSteps = arrayOf("c", "d", "e", "f", "g", "a", "b")
            val octaves = arrayOf("2", "1", "", "", "1", "2", "3", "4", "5")
            if (!((upDown==0)&&(measureNumber==0)&&(track==0))){
                if ((upDown==0)&&(measureNumber>0)&&(measureNumber<=9)&&(track>0)&&(track<=7)) {
                    result = result.toString() + (if (measureNumber <= 3) steps[track - 1] else lowSteps[track - 1])
                    result = result.toString() + octaves[measureNumber - 1]
                } else if ((noteIndex==0)&&(upDown>0)&&(measureNumber>0)&&(measureNumber<=9)&&(track>0)&&(track<=7)) {
                    result = result.toString() + "\u266E"
                    result = result.toString() + (if (measureNumber <= 3) steps[track - 1] else lowSteps[track - 1])
                    result = result.toString() + octaves[measureNumber - 1]
                } else if ((upDown>0)&&(noteIndex>0)&&(measureNumber>0)&&(measureNumber<=9)&&(track>0)&&(track<=7)) {
                    result = result.toString() + (if (noteIndex==2) {"\uD834\uDD2A"} else (if (noteIndex==1) "#" else ""))
                    result = result.toString() + (if (measureNumber <= 3) steps[track - 1] else lowSteps[track - 1])
                    result = result.toString() + octaves[measureNumber - 1]
                } else if ((upDown>0)&&(noteIndex<0)&&(measureNumber>0)&&(measureNumber<=9)&&(track>0)&&(track<=7)) {
                    result = result.toString() + (if (noteIndex==-2) {"\u266D\u266D"} else (if (noteIndex==-1) "\u266D" else ""))
                    result = result.toString() + (if (measureNumber <= 3) steps[track - 1] else lowSteps[track - 1])
                    result = result.toString() + octaves[measureNumber - 1]
                }
            }
            GlobalScope.launch(Dispatchers.Main) {
                deliverNote(pressed, key, track)
            }
        }
    }

    /**
     * Calls the cursor listener if one is set and still reachable; otherwise the event is dropped.
     */
    private fun dispatchCursor(measureIndex: Int, noteIndex: Int, measureOffset: Double) {
        cursorCallback?.get()?.onCursor(measureIndex, noteIndex, measureOffset)
    }

    private val nativeCursorCallback = object: INativePlayer.NativeCursorCallback {
        override fun onCursor(
            callee: Pointer?,
            measureIndex: Int,
            noteIndex: Int,
            measureOffset: Double
        ) {
            GlobalScope.launch(Dispatchers.Main) {
                dispatchCursor(measureIndex, noteIndex, measureOffset)
            }
        }
    }

    /**
     * Requires a reachable view, activeViewIndex equal to 0, and a view that is a SheetPlayerView;
     * if any of these fails the scroll is dropped with no retry.
     */
    private fun dispatchScroll(measureIndex: Int, noteIndex: Int, measureOffset: Int) {
        val sheetV0 = sheetPlayerView?.get() ?: return
        if (activeViewIndex != 0) {
            return
        }
        val sheetV = sheetV0 as? SheetPlayerView ?: return
        sheetV.scrollToMeasureAndIndex(measureIndex, noteIndex, measureOffset)
    }

    private val nativeScrollCallback = object: INativePlayer.NativeScrollCallback {
        override fun onScroll(
            callee: Pointer?,
            measureIndex: Int,
            noteIndex: Int,
            measureOffset: Int
        ) {
            GlobalScope.launch(Dispatchers.Main) {
                dispatchScroll(measureIndex, noteIndex, measureOffset)
            }
        }
    }

    /**
     * Same three requirements as dispatchScroll, checked in a different order with the same
     * result; the view scrolls to the given measure, note index and offset.
     */
    private fun dispatchScrollTo(measureIndex: Int, noteIndex: Int, measureOffset: Int, width: Int, height: Int, spaceForCursorLineRight: Int) {
        val sheetV = sheetPlayerView?.get() as? SheetPlayerView ?: return
        if (activeViewIndex != 0) {
            return
        }
        sheetV.scrollToMeasureAndIndex(measureIndex, noteIndex, measureOffset)
    }

    private val nativeScrollToCallback = object: INativePlayer.NativeScrollToCallback {
        override fun onScrollTo(
            callee: Pointer?,
            measureIndex: Int,
            noteIndex: Int,
            measureOffset: Int,
            width: Int,
            height: Int,
            spaceForCursorLineRight: Int
        ) {
            GlobalScope.launch(Dispatchers.Main) {
                dispatchScrollTo(measureIndex, noteIndex, measureOffset, width, height, spaceForCursorLineRight)
            }
        }
    }

    /**
     * Passes both the start and end positions to the view so it can move between them, under the
     * same three requirements as dispatchScroll.
     */
    private fun dispatchScrollFromTo(fromMeasureIndex: Int, fromNoteIndex: Int, fromMeasureOffset: Int, toMeasureIndex: Int, toNoteIndex: Int, toMeasureOffset: Int, width: Int, height: Int, spaceForCursorLineRight: Int) {
        val sheetV0 = sheetPlayerView?.get() ?: return
        if (activeViewIndex != 0) {
            return
        }
        val sheetV = sheetV0 as? SheetPlayerView ?: return
        sheetV.scrollFromMeasureAndIndexToMeasureAndIndex(fromMeasureIndex, fromNoteIndex, fromMeasureOffset, toMeasureIndex, toNoteIndex, toMeasureOffset)
    }

    private val nativeScrollFromToCallback = object: INativePlayer.NativeScrollFromToCallback {
        override fun onScrollFromTo(
            callee: Pointer?,
            fromMeasureIndex: Int,
            fromNoteIndex: Int,
            fromMeasureOffset: Int,
            toMeasureIndex: Int,
            toNoteIndex: Int,
            toMeasureOffset: Int,
            width: Int,
            height: Int,
            spaceForCursorLineRight: Int
        ) {
            GlobalScope.launch(Dispatchers.Main) {
                dispatchScrollFromTo(fromMeasureIndex, fromNoteIndex, fromMeasureOffset, toMeasureIndex, toNoteIndex, toMeasureOffset, width, height, spaceForCursorLineRight)
            }
        }
    }

    /**
     * Scrolls the view to the start position only, under the same three requirements as
     * dispatchScroll.
     */
    private fun dispatchScrollByMeasure(fromMeasureIndex: Int, firstIndex: Int, fromMeasureOffset: Int, toMeasureIndex: Int, lastIndex: Int) {
        val sheetV0 = sheetPlayerView?.get() ?: return
        if (activeViewIndex != 0) {
            return
        }
        val sheetV = sheetV0 as? SheetPlayerView ?: return
        sheetV.scrollToMeasureAndIndex(fromMeasureIndex, firstIndex, fromMeasureOffset)
    }

    private val nativeScrollByMeasureCallback = object: INativePlayer.NativeScrollByMeasureCallback {
        override fun onScrollByMeasure(
            callee: Pointer?,
            fromMeasureIndex: Int,
            firstIndex: Int,
            fromMeasureOffset: Int,
            toMeasureIndex: Int,
            lastIndex: Int
        ) {
            GlobalScope.launch(Dispatchers.Main) {
                dispatchScrollByMeasure(fromMeasureIndex, firstIndex, fromMeasureOffset, toMeasureIndex, lastIndex)
            }
        }
    }

    private fun dispatchMeasure(line: Int, nums: HashMap<Int, Int>) {
        measureCallback?.get()?.onMeasure(line, nums)
    }

    /**
     * Builds the measure map on the native thread because the two native arrays are read through
     * pointers given for this call, then posts only the copied map.
     */
    private val nativeMeasureCallback = object: INativePlayer.NativeMeasureCallback {
        override fun onMeasure(
            callee: Pointer?,
            line: Int,
            measureNums: Pointer?,
            measureWidths: Pointer?,
            length: Int
        ) {
            val nums = HashMap<Int, Int>()
            // With length 0 or less an empty map is still delivered; if either pointer is null
            // while length is positive, the whole callback returns and nothing is delivered.
            if (length > 0) {
                val arrays = measureNums?.getIntArray(0, length) ?: return
                val widths = measureWidths?.getIntArray(0, length) ?: return
                for (i in 0 until length) {
                    // Keys are measure numbers and values are widths; a measure number that
                    // appears twice keeps the width from its last position, so nums [3, 3] with
                    // widths [50, 60] gives {3=60}.
                    nums[arrays[i]] = widths[i]
                }
            }
            GlobalScope.launch(Dispatchers.Main) {
                dispatchMeasure(line, nums)
            }
        }
    }

    private fun dispatchSeekChange(time: Int) {
        seekChangeCallback?.get()?.onSeekChange(time)
    }

    private val nativeSeekChangeCallback = object: INativePlayer.NativeSeekChangeCallback {
        override fun onSeekChange(callee: Pointer?, time: Int) {
            GlobalScope.launch(Dispatchers.Main) {
                dispatchSeekChange(time)
            }
        }
    }

    /**
     * Passes this player to notifyCountDown along with both beat values; the call happens on the
     * main thread.
     */
    private val nativeCountDownCallback = object: INativePlayer.NativeCountDownCallback {
        override fun onCountDown(callee: Pointer?, beat: Int, lastBeat: Int) {
            GlobalScope.launch(Dispatchers.Main) {
                notifyCountDown(this@SheetPlayer, beat, lastBeat)
            }
        }
    }

    private val nativeTempoChangeCallback = object: INativePlayer.NativeTempoChangeCallback {
        override fun onTempoChange(callee: Pointer?, tempo: Int) {
            GlobalScope.launch(Dispatchers.Main) {
                notifyTempoChange(tempo)
            }
        }
    }

    private val nativeNotifyEventCallback = object: INativePlayer.NativeNotifyEventCallback {
        override fun onNotifyEvent(callee: Pointer?, event: Int) {
            GlobalScope.launch(Dispatchers.Main) {
                deliverNotifyEvent(event)
            }
        }
    }

    private fun dispatchDebuggerError(msg: String, data1: String, data2: Int, data3: Int, data4: String) {
        debuggerCallback?.get()?.onError(msg, data1, data2, data3, data4)
    }

    /**
     * All three string arguments must be non-null, or the error is dropped on the native thread
     * without being posted.
     */
    private val nativeDebuggerErrorCallback = object: INativePlayer.NativeDebuggerErrorCallback {
        override fun onError(
            callee: Pointer?,
            msg: String?,
            data1: String?,
            data2: Int,
            data3: Int,
            data4: String?
        ) {
            if (msg == null) return
            if (data1 == null) return
            if (data4 == null) return
            GlobalScope.launch(Dispatchers.Main) {
                dispatchDebuggerError(msg, data1, data2, data3, data4)
            }
        }
    }

    private fun dispatchDebuggerStatus(msg: String, data1: String, data2: Int, data3: Int, data4: String) {
        debuggerCallback?.get()?.onStatus(msg, data1, data2, data3, data4)
    }

    /**
     * Same rule as the error handler: any null string drops the status event.
     */
    private val nativeDebuggerStatusCallback = object: INativePlayer.NativeDebuggerStatusCallback {
        override fun onStatus(
            callee: Pointer?,
            msg: String?,
            data1: String?,
            data2: Int,
            data3: Int,
            data4: String?
        ) {
            if (msg == null) return
            if (data1 == null) return
            if (data4 == null) return
            GlobalScope.launch(Dispatchers.Main) {
                dispatchDebuggerStatus(msg, data1, data2, data3, data4)
            }
        }
    }

    /**
     * Null strings become empty strings here, so deliverPhrase always receives non-null tonality
     * and description.
     */
    private val nativePhraseCallback = object: INativePlayer.NativePhraseCallback {
        override fun onPhrase(
            callee: Pointer?,
            index: Int,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            progress: Int,
            tonality: String?,
            desc: String?
        ) {
            val tona = tonality ?: ""
            val des = desc ?: ""
            GlobalScope.launch(Dispatchers.Main) {
                deliverPhrase(index, left, top, right, bottom, progress, tona, des)
            }
        }
    }

    private fun dispatchTrialEnd(state: Int) {
        trialEndCallback?.get()?.onTrialEnd(state)
    }

    private val nativeTrialEndCallback = object: INativePlayer.NativeTrialEndCallback {
        override fun onTrialEnd(callee: Pointer?, state: Int) {
            GlobalScope.launch(Dispatchers.Main) {
                dispatchTrialEnd(state)
            }
        }
    }

    private val nativeMp3PlayerProgressCallback = object: INativePlayer.NativeMp3PlayerProgressCallback {
        override fun onMp3Progress(callee: Pointer?, time: Int, duration: Int, remain:Int) {
            GlobalScope.launch(Dispatchers.Main) {
                deliverMp3Progress(time, duration, remain)
            }
        }
    }

    private val nativeLyricPlayerProgressCallback = object: INativePlayer.NativeLyricPlayerProgressCallback {
        override fun onLyricProgress(callee: Pointer?, time: Int, duration: Int, remain:Int) {
            GlobalScope.launch(Dispatchers.Main) {
                deliverLyricProgress(time, duration, remain)
            }
        }
    }

    /**
     * Unlike the other handlers, this one calls its listener directly on the native calling
     * thread, without posting to the main thread; a listener that touches views must switch
     * threads itself.
     */
    private val nativeDcgFingerCallback = object : INativePlayer.NativeDcgFingerCallback {
        override fun onDcgFinger(
            callee: Pointer?, on: Boolean, note: Int, type: Int,
            lights: Int,
            octaveAlter: Int, semiAlter: Int,
            octave: Int, step: Int, alter: Int,
            tonality: String?
        ) {

            // Each bit maps to one flag, lowest bit first; lights = 5 (binary 101) gives light1
            // and light3 true and the rest false, and bits above the seventh are ignored.
            val light1 = (lights and 1) == 1
            val light2 = (lights and 2) == 2
            val light3 = (lights and 4) == 4
            val light4 = (lights and 8) == 8
            val light5 = (lights and 16) == 16
            val light6 = (lights and 32) == 32
            val light7 = (lights and 64) == 64

            println("onDcgFinger(on=$on, note=$note, type=$type, light1=$light1, light2=$light2, light3=$light3, light4=$light4, light5=$light5, light6=$light6, light7=$light7, octave_alter=$octaveAlter, semi_alter=$semiAlter, octave=$octave, step=$step, alter=$alter)")
            // dcgFingerCallback is read on the native thread, so setDcgFingerCallback from the
            // main thread may race with this read.
            dcgFingerCallback?.get()?.onDcgFinger(on, note, type,
                light1, light2, light3, light4, light5, light6, light7,
                octaveAlter, semiAlter,
                octave, step, alter, tonality)
        }
    }

    /**
     * Sentence and slice events both go to the same lyrics listener, each posted to the main
     * thread first.
     */
    private fun dispatchLyricsSentence(index: Int) {
        lyricsCallback?.get()?.onLyricsSentence(index)
    }

    private val nativeLyricsSentenceCallback = object: INativePlayer.NativeLyricsSentenceCallback {
        override fun onLyricsSentence(callee: Pointer?, index: Int) {
            GlobalScope.launch(Dispatchers.Main) {
                dispatchLyricsSentence(index)
            }
        }
    }

    private fun dispatchLyricsSlice(length: Int, type: Int, ptr: Int, line: Int, index: Int) {
        lyricsCallback?.get()?.onLyricsSlice(length, type, ptr, line, index)
    }

    private val nativeLyricsSliceCallback = object: INativePlayer.NativeLyricsSliceCallback {
        override fun onLyricsSlice(callee: Pointer?, length: Int, type: Int, ptr: Int, line: Int, index: Int) {
            GlobalScope.launch(Dispatchers.Main) {
                dispatchLyricsSlice(length, type, ptr, line, index)
            }
        }
    }

    /**
     * Inside this method pointer is the frame-buffer parameter, not the player's native handle
     * field of the same name.
     */
    private val nativeDemoVideoFrameCallback = object: INativePlayer.NativeDemoVideoFrameCallback {
        override fun onVideoFrame(callee: Pointer?, pointer: Pointer?, bufferLength: Int, width: Int, height: Int, isKey: Boolean) {
            // Copies bufferLength bytes out of native memory during the call, so the native buffer
            // is not read after the callback returns.
            val buffer = pointer?.getByteArray(0, bufferLength)
            if (buffer != null) {
                // Two bitmaps are used alternately so a frame is not overwritten while it is shown
                if(frameBitmapIndex%2==0) {
                    frameBitmapIndex=1;
                    // Recreates the bitmap only when none exists or the size changed; for
                    // ARGB_8888, copyPixelsFromBuffer needs at least width × height × 4 bytes, so
                    // a 640×360 frame needs 921,600 bytes, and a shorter buffer makes it throw.
                    if (frameBitmap0 == null || width != frameWidth0 || height != frameHeight0) {
                        frameBitmap0 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        frameWidth0 = width
                        frameHeight0 = height
                    }

                    frameBitmap0?.copyPixelsFromBuffer(ByteBuffer.wrap(buffer))

                    // Pixels are written on the native thread, and only the notification is posted
                    // to the main thread, after the copy into frameBitmap0 has completed.
                    GlobalScope.launch(Dispatchers.Main) {
                        notifyVideoFrame(this@SheetPlayer, isKey)
                    }

                }else {
                    // Odd frames fill frameBitmap1 and are announced through deliverDemoVideoFrame
                    // instead of notifyVideoFrame.
                    frameBitmapIndex=0;
                    if (frameBitmap1 == null || width != frameWidth1 || height != frameHeight1) {
                        frameBitmap1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                        frameWidth1 = width
                        frameHeight1 = height
                    }
                    frameBitmap1?.copyPixelsFromBuffer(ByteBuffer.wrap(buffer))

                    GlobalScope.launch(Dispatchers.Main) {
                        deliverDemoVideoFrame(isKey)
                    }

                }
            }
            else {
                // A null frame pointer only prints a line; frameBitmapIndex is left as it was, so
                // the next frame goes to the same bitmap.
                println("[VideoPlayer] buffer is null, callback failed!")
            }
        }
    }

    /**
     * Order matters: the signature check and soundfont copy come before the handle exists, the
     * soundfonts are registered before any callbacks, and MIDI is attached before the volumes are
     * applied.
     */
    init {
        // Keeps the application context through a weak reference, so the player never holds an
        // Activity passed in as context.
        contextRef = WeakReference(context.applicationContext)

        log("[PowerPlayer]SheetPlayer::init")

        Security.signatureValidate(context)
        Log.i("powerplayer", "[PowerPlayer]SheetPlayer::init2")
         // Only the first SheetPlayer in a process copies the soundfonts; later instances reuse
         // the files already in filesDir.
         if (!copiedSoundFont) {
            checkSoundFontFilesAfterSigature(context)
            copiedSoundFont = true
        }
        Log.i("powerplayer", "[PowerPlayer]SheetPlayer::init3")

        // Sets the native temporary directory to the app cache before the handle is created, and
        // only in builds with ENABLELOG.
        if (BuildConfig.ENABLELOG)
        {
            val cacheDir = context.cacheDir
            val tempDir = cacheDir.absolutePath
            INativePlayer.instance().nativePlayerSetTmpDir(tempDir)
        }
        // The product id is read here but used only at the end, to choose the flags for
        // nativeSetPlayerProp.
        val productId = Security.getCurrentProductId(context)
        g_pointer = INativePlayer.instance().nativePlayerCreate()
        // Both the instance handle and the companion handle point to the same native player from
        // here on.
        pointer = g_pointer

        // Uses the filesDir copies made by checkSoundFontFilesAfterSigature, not the assets, since
        // the native side is given plain file paths.
        INativePlayer.instance().nativePlayerSetupSoundfont(
            pointer,
            File(context.filesDir, "soundfont/" + soundfontName).absolutePath,
            File(context.filesDir, "soundfont/" + soundsFileName).absolutePath,
            File(context.filesDir, "soundfont/" + voiceFileName).absolutePath
        )
        // Programs that are played with a dedicated soundfont
        INativePlayer.instance().nativePlayerSetupProgramSoundfont(pointer, 0, File(context.filesDir, "soundfont/" + pianoSoundFontName).absolutePath)
        INativePlayer.instance().nativePlayerSetupProgramSoundfont(pointer, 22, File(context.filesDir, "soundfont/" + cnSoundfontName).absolutePath)
        // Registers the same soundfont for each listed program number; 110..124 is inclusive, so
        // that loop registers 15 programs.
        for (program in intArrayOf(24, 25, 31, 40, 41)) {
            INativePlayer.instance().nativePlayerSetupProgramSoundfont(pointer, program, File(context.filesDir, "soundfont/" + muscoreLiteFontName).absolutePath)
        }
        INativePlayer.instance().nativePlayerSetupProgramSoundfont(pointer, 42, File(context.filesDir, "soundfont/" + soundfontName).absolutePath)
        for (program in intArrayOf(56, 64, 65, 66, 67, 68, 71, 73, 75)) {
            INativePlayer.instance().nativePlayerSetupProgramSoundfont(pointer, program, File(context.filesDir, "soundfont/" + muscoreLiteFontName).absolutePath)
        }
        for (program in 110..124) {
            INativePlayer.instance().nativePlayerSetupProgramSoundfont(pointer, program, File(context.filesDir, "soundfont/" + cnSoundfontName).absolutePath)
        }

        // Registers every callback object held in the fields above; the native side can call them
        // from now on, even before any load.
        INativePlayer.instance().nativePlayerSetStateCallback(pointer, nativeStateCallback)
        INativePlayer.instance().nativePlayerSetNoteCallback(pointer, nativeNoteCallback)
        INativePlayer.instance().nativePlayerSetCursorCallback(pointer, nativeCursorCallback)
        INativePlayer.instance().nativePlayerSetScrollCallback(pointer, nativeScrollCallback)
        INativePlayer.instance().nativePlayerSetScrollToCallback(pointer, nativeScrollToCallback)
        INativePlayer.instance().nativePlayerSetScrollFromToCallback(pointer, nativeScrollFromToCallback)
        INativePlayer.instance().nativePlayerSetScrollByMeasureCallback(pointer, nativeScrollByMeasureCallback)
        INativePlayer.instance().nativePlayerSetMeasureCallback(pointer, nativeMeasureCallback)
        INativePlayer.instance().nativePlayerSetSeekChangeCallback(pointer, nativeSeekChangeCallback)
        INativePlayer.instance().nativePlayerSetCountDownCallback(pointer, nativeCountDownCallback)
        INativePlayer.instance().nativePlayerSetTempoChangeCallback(pointer, nativeTempoChangeCallback)
        INativePlayer.instance().nativePlayerSetNotifyEventCallback(pointer, nativeNotifyEventCallback)
        INativePlayer.instance().nativeDebuggerSetErrorCallback(pointer, nativeDebuggerErrorCallback)
        INativePlayer.instance().nativeDebuggerSetStatusCallback(pointer, nativeDebuggerStatusCallback)
        INativePlayer.instance().nativePlayerSetPhraseCallback(pointer, nativePhraseCallback)
        INativePlayer.instance().nativePlayerSetTrialEndCallback(pointer, nativeTrialEndCallback)
        INativePlayer.instance().nativePlayerSetMp3ProgressCallback(pointer, nativeMp3PlayerProgressCallback)
        INativePlayer.instance().nativePlayerSetLyricProgressCallback(pointer, nativeLyricPlayerProgressCallback)
        INativePlayer.instance().nativePlayerSetDcgFingerCallback(pointer, nativeDcgFingerCallback)
        INativePlayer.instance().nativePlayerSetLyricsSentenceCallback(pointer, nativeLyricsSentenceCallback)
        INativePlayer.instance().nativePlayerSetLyricsSliceCallback(pointer, nativeLyricsSliceCallback)
        INativePlayer.instance().nativePlayerSetDemoVideoFrameCallback(pointer, nativeDemoVideoFrameCallback)

        // Initializes the shared MIDI layer, then attaches its native pointer; a null pointer is
        // passed when the instance is not a Midi.
        IMidi.initialize(context, initMidi)
        val midi = IMidi.getInstance()
        INativePlayer.instance().nativePlayerAttachMidi(pointer, (midi as? Midi)?.pointer)
        // Applies the stored keyboard and headset volumes once at construction; each load from a
        // file applies them again.
        setAudioMidiVolume()

        // These two product ids get false for the second flag, and every other id gets true.
        if (productId==Product.SHEETREADER || productId==Product.LEBAOER) {
            INativePlayer.instance().nativeSetPlayerProp(pointer, false, false);
        }
        else {
            INativePlayer.instance().nativeSetPlayerProp(pointer, false, true);
        }
        Log.i("powerplayer", "[PowerPlayer]SheetPlayer::end")
    }

    /**
     * Adding the same listener twice adds two weak references, so it then receives each note twice
     * until both are removed.
     */
    override fun addNoteCallback(noteCallback: INoteCallback) {
        this.noteCallback.add(WeakReference(noteCallback))
    }

    override fun addStateCallback(stateCallback: IStateCallback) {
        this.stateCallback.add(WeakReference(stateCallback))
    }

    /**
     * Updates the view only when the native call reports a change, and posts that update to the
     * main thread; the boolean is returned before the view has changed.
     */
    override fun changeTonality(tonality: String?): Boolean {
        val changed = INativePlayer.instance().nativePlayerChangeTonality(pointer, tonality)
        if (changed) {
            GlobalScope.launch(Dispatchers.Main) {
                (sheetPlayerView?.get() as? SheetPlayerView)?.changeTonality(tonality)
            }
        }
        return changed
    }

    /**
     * Releases the native player and drops the listeners listed below; later calls on this object
     * pass a null handle to native code.
     */
    override fun destroy() {
        log(">>> SheetPlayer::destroy")
        // MIDI is detached while the handle is still valid, before the native player is destroyed.
        INativePlayer.instance().nativePlayerDetachMidi(pointer)
        INativePlayer.instance().nativePlayerDestroy(pointer)
        pointer = null
        // Clears the shared handle even if another player instance created it later.
        g_pointer = null
        stateCallback.clear()
        noteCallback.clear()
        cursorCallback = null
        measureCallback = null
        trackCallback = null
        mp3ProgressCallback = null
        seekChangeCallback = null
        countDownCallback = null
        countDownCallbacks.clear()
        dcgFingerCallback = null
        log("<<< SheetPlayer::destroy")
    }

    override fun enableAllTones(enable: Boolean) {
        INativePlayer.instance().nativePlayerEnableAllTones(pointer, enable)
    }

    override fun enableDebug(enable: Boolean) {
        INativePlayer.instance().nativePlayerEnableDebug(pointer, enable)
    }

    override fun enableLoopAbPostEnd(enable: Boolean) {
        INativePlayer.instance().nativePlayerEnableLoopABPostEnd(pointer, enable)
    }

    override fun enableLoopAbPreStart(enable: Boolean) {
        INativePlayer.instance().nativePlayerEnableLoopABPreStart(pointer, enable)
    }

    override fun isAutoPedal(): Boolean {
        return INativePlayer.instance().nativePlayerIsAutoPedal(pointer)
    }

    override fun setAutoPedal(enable: Boolean) {
        INativePlayer.instance().nativePlayerSetAutoPedal(pointer, enable)
    }

    override fun loadLyric(lyric_path:String):Boolean {
        return INativePlayer.instance().nativePlayerLoadLyric(pointer, lyric_path)
    }

    /**
     * Returns true as soon as the fetch starts; the lyric loads later, only if the fetch yields a
     * file, and that load result is not reported back.
     */
    override fun loadLyricUrl(lyricUrl:String):Boolean{
        val context = contextRef.get() ?: return false
        log("SheetPlayer load lyric url:$lyricUrl")
        ScoreFileManager.fetchFile(context, lyricUrl) { lyricFile: File? ->
            Log.d("SheetPlayer", "load lyric url result:${lyricFile?.absolutePath}")
            if (lyricFile != null) {
                loadLyric(lyricFile.absolutePath)
            }
        }
        return true
    }

    override fun stopLyric(): Boolean{
        return INativePlayer.instance().nativePlayerStopLyric(pointer)
    }
    override fun playLyric(channel: Int, play: Boolean): Boolean{
        return INativePlayer.instance().nativePlayerPlayLyric(pointer, channel, play)
    }
    override fun releaseLyric(): Boolean {
        return INativePlayer.instance().nativePlayerReleaseLyric(pointer)
    }

    /**
     * Maps the native state number to EPlayState by ordinal, so the native numbering and the enum
     * order must stay aligned; a number outside the enum range throws.
     */
    override fun getLyricPlayerState():EPlayState {
        return EPlayState.values()[INativePlayer.instance().nativePlayerGetLyricPlayerState(pointer)]
    }

    override fun playLyricAlone(channel: Int, play: Int): Boolean {
        return INativePlayer.instance().nativePlayerPlayLyricAlone(pointer, channel, play)
    }

    override fun pauseLyricAlone(): Boolean{
        return INativePlayer.instance().nativePlayerPauseLyricAlone(pointer);
    }

    override fun stopLyricAlone(): Boolean{
        return INativePlayer.instance().nativePlayerStopLyricAlone(pointer);
    }

    override fun setLyricVolume(volume: Float):Boolean {
        return INativePlayer.instance().nativePlayerSetLyricVolume(pointer, volume);
    }

    override fun getLyricVolume():Float {
        return INativePlayer.instance().nativePlayerGetLyricVolume(pointer);
    }

    override fun ignoreTempoChange(ignore: Boolean) {
        INativePlayer.instance().nativePlayerIgnoreTempoChange(pointer, ignore)
    }

    override fun getAccompanimentChannelCount(): Int {
        return INativePlayer.instance().nativePlayerGetAccompanimentChannelCount(pointer)
    }

    override fun getAccompanimentChannelVolume(index: Int): Float {
        return INativePlayer.instance().nativePlayerGetAccompanimentChannelVolume(pointer, index)
    }

    override fun getAccompanimentPreludeDuration(): Int {
        return INativePlayer.instance().nativePlayerGetAccompanimentPreludeDuration(pointer)
    }

    override fun getAccompanimentPreludeRemain(): Int {
        return INativePlayer.instance().nativePlayerGetAccompanimentPreludeRemain(pointer)
    }

    /**
     * Turns both null and empty native results into null.
     */
    override fun getAccompanimentTypeName(type: String): String? {
        val name = INativePlayer.instance().nativePlayerGetAccompanimentTypeName(pointer, type)
        if (name.isNullOrEmpty()) {
            return null
        }
        return name
    }

    /**
     * Returns null for an empty string; otherwise the string is split on ";", so "a;b" gives [a,
     * b] and a trailing separator, as in "a;b;", adds an empty last entry.
     */
    override fun getAccompanimentTypes(): List<String>? {
        val types = INativePlayer.instance().nativePlayerGetAccompanimentTypes(pointer)
        Log.i("sheetplayer", "nativePlayerGetAccompanimentTypes types=${types}")
        if (types.isNullOrEmpty()) {
            return null
        }
        var list: List<String> = types.split(";")
        if (list.isNullOrEmpty()) {
            return null
        }

        return list
    }

    override fun getAccompanimentVolume(): Float {
        return INativePlayer.instance().nativePlayerGetAccompanimentVolume(pointer)
    }

    override fun getAiTrialMeasureCount(): Int {
        return INativePlayer.instance().nativePlayerGetAiTrialMeasureCount(pointer)
    }

    fun getAllTrackCount(): Int {
        return INativePlayer.instance().nativePlayerGetAllTrackCount(pointer)
    }

    internal fun getBlackKeys(): String? {
        return INativePlayer.instance().nativePlayerGetBlackKeys(pointer)
    }

    override fun getChannelCount(): Int {
        return INativePlayer.instance().nativePlayerGetChannelCount(pointer)
    }

    override fun getChannelName(channel: Int): String {
        return INativePlayer.instance().nativePlayerGetChannelName(pointer, channel)
    }

    override fun getChannelProgram(channel: Int): Int {
        return INativePlayer.instance().nativePlayerGetChannelProgram(pointer, channel)
    }

    /**
     * Copies count ints from the returned pointer; a null pointer or a count of zero or less gives
     * an empty array.
     */
    override fun getChannelTracks(channel: Int): IntArray {
        val count = IntReference()
        val tracks = INativePlayer.instance().nativePlayerGetChannelTracks(pointer, channel, count)
        if (tracks != null && count.value > 0) {
            return tracks.getIntArray(0, count.value)
        }
        return IntArray(0)
    }

    override fun getChannelVolume(channel: Int): Float {
        return INativePlayer.instance().nativePlayerGetChannelVolume(pointer, channel)
    }

    override fun getChannels(): IntArray {
        val count = IntReference()
        val channels = INativePlayer.instance().nativePlayerGetChannels(pointer, count)
        if (channels != null && count.value > 0) {
            return channels.getIntArray(0, count.value)
        }
        return IntArray(0)
    }

    /**
     * A null native result becomes an empty string, so callers always get a non-null value.
     */
    override fun getChromaticByProgram(program: Int): String {
        return INativePlayer.instance().nativePlayerGetChromaticByProgram(pointer, program) ?: ""
    }

    override fun getCountdownBeatTime(): Int {
        return INativePlayer.instance().nativePlayerGetCountdownBeatTime(pointer)
    }

    override fun getCountdownDuration(): Int {
        return INativePlayer.instance().nativePlayerGetCountdownDuration(pointer)
    }

    /**
     * The three countdown queries pass the mode as its ordinal, so reordering ECountDownMode
     * changes what the native side is asked for.
     */
    override fun getCountdownDurationWithMode(mode: ECountDownMode): Int {
        return INativePlayer.instance().nativePlayerGetCountdownDurationWithMode(pointer, mode.ordinal)
    }

    override fun getCoutndownBeatCountWithMode(mode: ECountDownMode): Int {
        return INativePlayer.instance().nativePlayerGetCountdownBeatCountWithMode(pointer, mode.ordinal)
    }

    override fun getCoutndownBeatTimeWithMode(mode: ECountDownMode): Int {
        return INativePlayer.instance().nativePlayerGetCountdownBeatTimeWithMode(pointer, mode.ordinal)
    }

    override fun getCurrentChord(): Int {
        return INativePlayer.instance().nativePlayerGetCurrentChord(pointer)
    }

    override fun getCurrentPhrase(): Int {
        return INativePlayer.instance().nativePlayerGetCurrentPhrase(pointer)
    }

    override fun getCurrentTick(): Int {
        return INativePlayer.instance().nativePlayerGetCurrentTick(pointer)
    }

    override fun getCurrentTime(): Int {
        return INativePlayer.instance().nativePlayerGetCurrentTime(pointer)
    }

    override fun getDemoVideoFirstFrame(): Boolean {
        return INativePlayer.instance().nativePlayerGetDemoVideoFirstFrame(pointer)
    }

    override fun getDemoVideoVolume(): Float {
        return INativePlayer.instance().nativePlayerGetDemoVideoVolume(pointer)
    }

    override fun getDuration(): Int {
        return INativePlayer.instance().nativePlayerGetDuration(pointer)
    }

    override fun getEnabledChannel(): Int {
        return INativePlayer.instance().nativePlayerGetEnabledChannel(pointer)
    }

    override fun getEnabledTrack(): Int {
        return INativePlayer.instance().nativePlayerGetEnabledTrack(pointer)
    }

    internal fun getFingerXmlData(): String? {
        return INativePlayer.instance().nativePlayerGetFingerXmlData(pointer)
    }

    override fun getInitialTempo(): Int {
        return INativePlayer.instance().nativePlayerGetInitialTempo(pointer)
    }

    override fun getLastPhrase(): Int {
        return INativePlayer.instance().nativePlayerGetLastPhrase(pointer)
    }

    override fun getLyricsSentence(index: Int): String? {
        return INativePlayer.instance().nativePlayerGetLyricsSentence(pointer, index)
    }

    override fun getLyricsSentenceCount(): Int {
        return INativePlayer.instance().nativePlayerGetLyricsSentenceCount(pointer)
    }

    override fun getLyricsState(): LyricsState? {
        return INativePlayer.instance().nativePlayerGetLyricsState(pointer)?.toLyricsState()
    }
    override fun getMetronomeVolume(): Float {
        return INativePlayer.instance().nativePlayerGetMetronomeVolume(pointer)
    }

    /**
     * Parses the native JSON; a missing notes array or malformed text returns null, while missing
     * fields inside a note default to 0 through optInt.
     */
    override fun getMidiData(): MidiData? {
        val midiJson = INativePlayer.instance().nativePlayerGetMidiData(pointer)
        try {
            val notes = ArrayList<NoteInfo>()
            val json = JSONObject(midiJson)
            val jsArray = json.getJSONArray("notes")
            val duration = json.optInt("duration")
            for (i in 0 until jsArray.length()) {
                val item = jsArray.getJSONObject(i)
                val index = item.optInt("index")
                val note = item.optInt("note")
                val velocity = item.optInt("velocity")
                val measure = item.optInt("measure")
                val channel = item.optInt("channel")
                val track = item.optInt("track")
                val time = item.optInt("time")
                val tick = item.optInt("tick")
                val dur = item.optInt("duration")
                // The NoteInfo constructor takes track before channel, while the fields are read
                // channel first; keep this argument order when changing either side.
                notes.add(NoteInfo(index, note, velocity, measure, track, channel, tick, time, dur))
            }
            return MidiData(notes, duration)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Raw JSON from the same native call that getMidiData parses, for internal callers that want
     * the unparsed text.
     */
    internal val midiJson: String?
        get() {
            return INativePlayer.instance().nativePlayerGetMidiData(pointer)
        }

    override fun getMp3Duration(): Int {
        return INativePlayer.instance().nativePlayerGetMp3Duration(pointer)
    }

    override fun getMp3Time(): Int {
        return INativePlayer.instance().nativePlayerGetMp3Time(pointer)
    }

    override fun getNextLyricsSentence() : Int {
        return INativePlayer.instance().nativePlayerGetNextLyricsSentence(pointer)
    }

    /**
     * Both out-values start at whatever IntReference holds by default and are filled by the native
     * call.
     */
    override fun getNoteRange(): Pair<Int, Int> {
        val min = IntReference()
        val max = IntReference()
        INativePlayer.instance().nativePlayerGetNoteRange(pointer, min, max)
        return Pair(min.value, max.value)
    }

    override fun getOriginalTonality(): String {
        return INativePlayer.instance().nativePlayerGetOriginalTonality(pointer)
    }

    override fun getPhraseData(index: Int): Long {
        return INativePlayer.instance().nativePlayerGetPhraseData(pointer, index)
    }

    override fun getPhraseDesc(index: Int): String {
        return INativePlayer.instance().nativePlayerGetPhraseDesc(pointer, index)
    }

    override fun getPhrasesCount(): Int {
        return INativePlayer.instance().nativePlayerGetPhrasesCount(pointer)
    }

    /**
     * Phrase indices start at 1, so a count of 3 fetches descriptions 1, 2 and 3; a fixed final
     * label is then appended, giving count + 1 entries.
     */
    override fun getPhrasesDesc(): ArrayList<String> {
        val list = ArrayList<String>()
        val count = getPhrasesCount()
        for (i in 0 until count) {
            list.add(getPhraseDesc(1 + i))
        }
        list.add("全曲")
        return list
    }

    override fun getPhrasesJson(): String? {
        return INativePlayer.instance().nativePlayerGetPhrasesJson(pointer)
    }

    /**
     * Looks a program number up in a fixed table; only 0..127 index into it, and any other value
     * returns an empty string.
     */
    override fun getProgramName(program: Int): String? {
        val array = arrayOf(
            "\u94a2\u7434", "\u660e\u4eae\u7684\u94a2\u7434", "\u7535\u94a2\u7434",
            "\u9152\u5427\u94a2\u7434", "\u67d4\u548c\u7684\u7535\u94a2\u7434",
            "\u52a0\u5408\u5531\u6548\u679c\u7684\u7535\u94a2\u7434",
            "\u7fbd\u7ba1\u952e\u7434\uff08\u62e8\u5f26\u53e4\u94a2\u7434",
            "\u79d1\u62c9\u7ef4\u79d1\u7279\u7434\uff08\u51fb\u5f26\u53e4\u94a2\u7434\uff09", "\u94a2\u7247\u7434",
            "\u949f\u7434", "\u516b\u97f3\u76d2", "\u98a4\u97f3\u7434", "\u9a6c\u6797\u5df4", "\u6728\u7434",
            "\u7ba1\u949f", "\u5927\u626c\u7434", "\u51fb\u6746\u98ce\u7434", "\u6253\u51fb\u5f0f\u98ce\u7434",
            "\u6447\u6eda\u98ce\u7434", "\u6559\u5802\u98ce\u7434", "\u7c27\u7ba1\u98ce\u7434",
            "\u624b\u98ce\u7434", "\u53e3\u7434", "\u63a2\u6208\u624b\u98ce\u7434",
            "\u5c3c\u9f99\u5f26\u5409\u4ed6", "\u94a2\u5f26\u5409\u4ed6", "\u7235\u58eb\u7535\u5409\u4ed6",
            "\u6e05\u97f3\u7535\u5409\u4ed6", "\u95f7\u97f3\u7535\u5409\u4ed6",
            "\u52a0\u9a71\u52a8\u6548\u679c\u7684\u7535\u5409\u4ed6",
            "\u52a0\u5931\u771f\u6548\u679c\u7684\u7535\u5409\u4ed6", "\u5409\u4ed6\u548c\u97f3",
            "\u5927\u8d1d\u53f8\uff08\u58f0\u5b66\u8d1d\u53f8\uff09", "\u7535\u8d1d\u53f8\uff08\u6307\u5f39\uff09",
            "\u7535\u8d1d\u53f8\uff08\u62e8\u7247\uff09", "\u65e0\u54c1\u8d1d\u53f8", "\u638c\u51fbBass 1",
            "\u638c\u51fbBass 2", "\u7535\u5b50\u5408\u6210Bass 1", "\u7535\u5b50\u5408\u6210Bass 2",
            "\u5c0f\u63d0\u7434", "\u4e2d\u63d0\u7434", "\u5927\u63d0\u7434", "\u4f4e\u97f3\u5927\u63d0\u7434",
            "\u5f26\u4e50\u7fa4\u98a4\u97f3\u97f3\u8272", "\u5f26\u4e50\u7fa4\u62e8\u5f26\u97f3\u8272",
            "\u7ad6\u7434", "\u5b9a\u97f3\u9f13", "\u5f26\u4e50\u5408\u594f\u97f3\u82721",
            "\u5f26\u4e50\u5408\u594f\u97f3\u82722", "\u5408\u6210\u5f26\u4e50\u5408\u594f\u97f3\u82721",
            "\u5408\u6210\u5f26\u4e50\u5408\u594f\u97f3\u82722", "\u4eba\u58f0\u5408\u5531-\u554a",
            "\u4eba\u58f0-\u561f", "\u5408\u6210\u4eba\u58f0", "\u7ba1\u5f26\u4e50\u6572\u51fb\u9f50\u594f",
            "\u5c0f\u53f7", "\u957f\u53f7", "\u5927\u53f7", "\u52a0\u5f31\u97f3\u5668\u5c0f\u53f7",
            "\u6cd5\u56fd\u53f7\uff08\u5706\u53f7\uff09",
            "\u94dc\u7ba1\u7ec4\uff08\u94dc\u7ba1\u4e50\u5668\u5408\u594f\u97f3\u8272\uff09",
            "\u5408\u6210\u94dc\u7ba1\u97f3\u82721", "\u5408\u6210\u94dc\u7ba1\u97f3\u82722",
            "\u9ad8\u97f3\u8428\u514b\u65af\u98ce", "\u4e2d\u97f3\u8428\u514b\u65af\u98ce",
            "\u6b21\u4e2d\u97f3\u8428\u514b\u65af\u98ce", "\u4f4e\u97f3\u8428\u514b\u65af\u98ce",
            "\u53cc\u7c27\u7ba1", "\u82f1\u56fd\u7ba1", "\u5df4\u677e\uff08\u5927\u7ba1\uff09",
            "\u5355\u7c27\u7ba1\uff08\u9ed1\u7ba1\uff09", "\u77ed\u7b1b", "\u957f\u7b1b", "\u7ad6\u7b1b",
            "\u6392\u7bab", "[\u4e2d\u6587\u540d\u79f0\u6682\u7f3a]", "\u65e5\u672c\u5c3a\u516b",
            "\u53e3\u54e8\u58f0", "\u5965\u5361\u96f7\u90a3", "\u5408\u6210\u4e3b\u97f31\uff08\u65b9\u6ce2\uff09",
            "\u5408\u6210\u4e3b\u97f32\uff08\u952f\u9f7f\u6ce2\uff09", "\u5408\u6210\u4e3b\u97f33",
            "\u5408\u6210\u4e3b\u97f34", "\u5408\u6210\u4e3b\u97f35",
            "\u5408\u6210\u4e3b\u97f36\uff08\u4eba\u58f0\uff09",
            "\u5408\u6210\u4e3b\u97f37\uff08\u5e73\u884c\u4e94\u5ea6\uff09",
            "\u5408\u6210\u4e3b\u97f38\uff08\u8d1d\u53f8\u52a0\u4e3b\u97f3\uff09",
            "\u5408\u6210\u97f3\u82721\uff08\u65b0\u4e16\u7eaa\uff09",
            "\u5408\u6210\u97f3\u82722\uff08\u6e29\u6696\uff09", "\u5408\u6210\u97f3\u82723",
            "\u5408\u6210\u97f3\u82724\uff08\u5408\u5531\uff09", "\u5408\u6210\u97f3\u82725",
            "\u5408\u6210\u97f3\u82726\uff08\u91d1\u5c5e\u58f0\uff09",
            "\u5408\u6210\u97f3\u82727\uff08\u5149\u73af\uff09", "\u5408\u6210\u97f3\u82728",
            "\u5408\u6210\u6548\u679c1\u96e8\u58f0", "\u5408\u6210\u6548\u679c2\u97f3\u8f68",
            "\u5408\u6210\u6548\u679c3\u6c34\u6676", "\u5408\u6210\u6548\u679c4\u5927\u6c14",
            "\u5408\u6210\u6548\u679c5\u660e\u4eae", "\u5408\u6210\u6548\u679c6\u9b3c\u602a",
            "\u5408\u6210\u6548\u679c7\u56de\u58f0", "\u5408\u6210\u6548\u679c8\u79d1\u5e7b", "\u7b1b\u5b501",
            "\u7b1b\u5b502", "\u7b1b\u5b503", "\u5341\u4e09\u5f26\u7b5d\uff08\u65e5\u672c\uff09",
            "\u5361\u6797\u5df4", "\u98ce\u7b1b", "\u626c\u7434", "\u7b19", "\u67f3\u7434", "\u7435\u7436",
            "\u4e2d\u962e", "\u9ad8\u80e1", "\u4e8c\u80e1", "\u4e2d\u80e1", "\u80e1\u7fa4\u4e00",
            "\u80e1\u7fa4\u4e8c", "\u7b1b\u5b50", "\u846b\u82a6\u4e1d", "\u8427", "\u53e4\u7b5d", "\u5522\u5450",
            "\u76f4\u5347\u673a", "\u9f13\u638c\u58f0", "\u67aa\u58f0", "THE END")

        if (program in 0..127) {
            return array[program]
        }

        return ""
    }

    override fun getSpeed(): Float {
        return INativePlayer.instance().nativePlayerGetSpeed(pointer)
    }

    /**
     * Same ordinal mapping as getLyricPlayerState: a native number outside EPlayState's range
     * throws.
     */
    override fun getState(): EPlayState {
        return EPlayState.values()[INativePlayer.instance().nativePlayerGetState(pointer)]
    }

    /**
     * Decodes the native bit mask: bit 0 adds 0, bit 1 adds 1, and bit 15 (0x8000) adds -1, so
     * 0x8003 gives [0, 1, -1] and 0 gives an empty list.
     */
    override fun getSupportedTracks(channel: Int): ArrayList<Int> {
        val list = ArrayList<Int>()
        val value = INativePlayer.instance().nativePlayerGetSupportedTracks(pointer, channel)
        if ((value and 1) == 1) {
            list.add(0)
        }
        if ((value and 2) == 2) {
            list.add(1)
        }
        if ((value and 0x8000) == 0x8000) {
            list.add(-1)
        }
        return list
    }

    override fun getTempo(): Int {
        return INativePlayer.instance().nativePlayerGetTempo(pointer)
    }

    override fun getTonality(): String? {
        return INativePlayer.instance().nativePlayerGetTonality(pointer)
    }

    override fun getTrackCount(): Int {
        return INativePlayer.instance().nativePlayerGetUnEmptyTrackCount(pointer)
    }

    override fun getTrackVolume(track: Int): Float {
        return INativePlayer.instance().nativePlayerGetTrackVolume(pointer, track)
    }

    override fun getTransposition(): Int {
        return INativePlayer.instance().nativePlayerGetTransposition(pointer)
    }

    override fun getTrialMeasureCount(): Int {
        return INativePlayer.instance().nativePlayerGetTrialMeasureCount(pointer)
    }

    override fun getVolume(): Float {
        return INativePlayer.instance().nativePlayerGetVolume(pointer)
    }

    internal fun getXmlData(): String? {
        return INativePlayer.instance().nativePlayerGetXmlData(pointer)
    }

    override fun hasAccompaniment(): Boolean {
        return INativePlayer.instance().nativePlayerHasAccompaniment(pointer)
    }

    override fun hasHarmony(): Boolean {
        return INativePlayer.instance().nativePlayerHasHarmony(pointer)
    }

    override fun isAccompanimentMute(): Boolean {
        return INativePlayer.instance().nativePlayerIsAccompanimentMute(pointer)
    }

    override fun isAutoFingerSupported(): Boolean {
        return INativePlayer.instance().nativePlayerIsAutoFingerSupported(pointer)
    }

    override fun isChannelMute(channel: Int): Boolean {
        return INativePlayer.instance().nativePlayerIsChannelMute(pointer, channel)
    }

    override fun isDemoveVideoMute(): Boolean {
        return INativePlayer.instance().nativePlayerIsDemoVideoMute(pointer)
    }

    override fun isDisabledRepeat(): Boolean {
        return INativePlayer.instance().nativePlayerIsDisabledRepeat(pointer)
    }

    override fun isLoopAll(): Boolean {
        return INativePlayer.instance().nativePlayerIsLoopAll(pointer)
    }

    override fun isLyricPlaying(): Boolean {
        return INativePlayer.instance().nativePlayerIsLyricPlaying(pointer)
    }

    override fun isMetronomeOn(): Boolean {
        return INativePlayer.instance().nativePlayerIsMetronomeOn(pointer)
    }

    override fun isMute(): Boolean {
        return INativePlayer.instance().nativePlayerIsMute(pointer)
    }

    /**
     * Counts both CountingDown and Playing as playing, compared by ordinal against the raw native
     * state number.
     */
    override fun isPlaying(): Boolean {
        val state = INativePlayer.instance().nativePlayerGetState(pointer)
        return (state == EPlayState.CountingDown.ordinal || state == EPlayState.Playing.ordinal)
    }

    override fun isReady(): Boolean {
        return INativePlayer.instance().nativePlayerIsReady(pointer)
    }

    override fun loadDemoVideo(file: String, showFirstFrame: Boolean): Boolean {
        return INativePlayer.instance().nativePlayerLoadDemoVideo(pointer, file, showFirstFrame)
    }

    override fun loadMp3(mp3: String): Boolean {
        return INativePlayer.instance().nativePlayerLoadMp3(pointer, mp3)
    }

    /**
     * Sends messages through the separate INativeAi binding, tagged with this player's native
     * handle.
     */
    override fun log(msg: String) {
        INativeAi.instance().nativeAiLog(pointer, msg)
    }

    /**
     * Resets and turns off the single-line view's loop first, only when that view reports a loop
     * is on, then cancels the loop natively.
     */
    override fun loopABCancel() {
        log("SheetPlayer::loopABCancel")
        if (singleLineView?.get()?.isLoopABOn() == true) {
            singleLineView?.get()?.loopABMeasureAndIndex(-1, -1, -1, -1)
            singleLineView?.get()?.loopABOff()
        }
        INativePlayer.instance().nativePlayerLoopABCancel(pointer)
    }

    override fun loopABMeasure(startMeasureNum: Int, finishMeasureNum: Int) {
        log("SheetPlayer::loopABMeasure($startMeasureNum, $finishMeasureNum)")
        singleLineView?.get()?.loopABMeasure(startMeasureNum, finishMeasureNum)
        INativePlayer.instance().nativePlayerLoopABMeasure(pointer, startMeasureNum, finishMeasureNum)
    }

    /**
     * The view takes its arguments as start measure, start note, finish measure, finish note,
     * while the native call takes both measures first and then both note indices.
     */
    override fun loopABMeasureAndIndex(startMeasureNum: Int, finishMeasureNum: Int, startNoteIndex: Int, finishNoteIndex: Int) {
        log("SheetPlayer::loopABMeasureAndIndex($startMeasureNum, $finishMeasureNum, $startNoteIndex, $finishNoteIndex)")
        singleLineView?.get()?.loopABMeasureAndIndex(startMeasureNum, startNoteIndex, finishMeasureNum, finishNoteIndex)
        INativePlayer.instance().nativePlayerLoopABMeasureAndIndex(pointer, startMeasureNum, finishMeasureNum, startNoteIndex, finishNoteIndex)
    }

    override fun mapChannel2OtherInstrument(channel: Int, instrument: Int) {
        INativePlayer.instance().nativePlayerMapChannel2OtherInstrument(pointer, channel, instrument)
    }

    override fun moveChord(delta: Int) : Boolean {
        return INativePlayer.instance().nativePlayerMoveChord(pointer, delta)
    }

    override fun moveToNextChord() {
        INativePlayer.instance().nativePlayerMoveToNextChord(pointer)
    }

    override fun mp3SeekTo(time: Int) {
        INativePlayer.instance().nativePlayerMp3SeekTo(pointer, time)
    }

    override fun noteOff(note: Short) {
        INativePlayer.instance().nativePlayerNoteOff(pointer, note)
    }

    override fun noteOn(note: Short) {
        // Always sends a fixed velocity of 100; noteOff sends only the note.
        INativePlayer.instance().nativePlayerNoteOn(pointer, note, 100)
    }

    /**
     * Polls the native side for waterfall events. When changed is 0, the cached events are reused
     * and only the two time fields are refreshed; otherwise the cache is rebuilt from the packed
     * data.
     */
    override fun onGetWaterfallEvents(): WaterfallData {
        val type = IntReference()
        val time = IntReference()
        val gapTime = IntReference()
        val changed = IntReference()
        val ptr = INativePlayer.instance().nativePlayerGetWaterfallEvents(pointer, type, time, gapTime, changed)
        if (changed.value != 0) {
            // The out-value named type carries the event count; a null pointer or a count of zero
            // or less gives an empty event array but keeps the new times.
            watferfallData = if (ptr != null && type.value > 0) {
                val events = Array(type.value) { WaterfallEvent() }
                // Each event is packed as 12 consecutive ints
                val count = type.value * 12
                val wevs = ptr.getIntArray(0, count)
                for (i in 0 until type.value) {
                    // For event i = 2, pos is 24, so that event reads ints 24 through 35, with
                    // type at 24 and alter_valid at 35.
                    val pos = i * 12
                    events[i].type = wevs[pos + 0]
                    events[i].time = wevs[pos + 1]
                    events[i].duration = wevs[pos + 2]
                    events[i].measure = wevs[pos + 3]
                    events[i].note = wevs[pos + 4]
                    events[i].track = wevs[pos + 5]
                    events[i].p = wevs[pos + 6]
                    events[i].h = wevs[pos + 7]
                    events[i].step = wevs[pos + 8]
                    events[i].octave = wevs[pos + 9]
                    events[i].alter = wevs[pos + 10]
                    events[i].alter_valid = wevs[pos + 11]
                }
                WaterfallData(events, time.value, gapTime.value)
            } else {
                WaterfallData(arrayOf(), time.value, gapTime.value)
            }
        } else {
            // Updates the cached object in place, so a caller holding an earlier result sees the
            // new times too.
            watferfallData.currentTime = time.value
            watferfallData.gapTime = gapTime.value
        }
        return watferfallData
    }

    override fun pause() {
        log(">>> SheetPlayer pause")
        INativePlayer.instance().nativePlayerPause(pointer)
        log("<<< SheetPlayer pause")
    }

    /**
     * Reads the handle once into a local and skips the native call when the player has been
     * destroyed.
     */
    override fun placeTo(channel: Int, measureNum: Int, force: Boolean) {
        val ptr = pointer
        if (ptr != null) {
            INativePlayer.instance().nativePlayerPlaceTo(ptr, channel, measureNum, force)
        }
    }

    override fun playCountdownSound(beatDuration: Int, volumeAndSpeed: Int): Boolean {
        return INativePlayer.instance().nativePlayerPlayCountdownSound(pointer, beatDuration, volumeAndSpeed)
    }

    override fun playMetronome(play: Boolean): Boolean {
        return INativePlayer.instance().nativePlayerPlayMetronome(pointer, play)
    }

    override fun playSoundEffect(file_path: String, volumeAndSpeed: Int): Boolean {
        return INativePlayer.instance().nativePlayerPlaySoundEffect(pointer, file_path, volumeAndSpeed)
    }

    override fun prepareMp3Player() {
        INativePlayer.instance().nativePlayerPrepareMp3Player(pointer)
    }

    override fun preparePlay() {
        INativePlayer.instance().nativePlayerPreparePlay(pointer)
    }

    /**
     * Removes only the first weak reference whose target equals the listener; a listener added
     * twice needs two removals, and cleared references are never pruned here.
     */
    override fun removeNoteCallback(noteCallback: INoteCallback) {
        var cur: WeakReference<INoteCallback>? = null
        for (c in this.noteCallback) {
            if (c?.get() == noteCallback) {
                cur = c
                break
            }
        }
        if (cur != null) {
            this.noteCallback.remove(cur)
        }
    }

    override fun removeStateCallback(stateCallback: IStateCallback) {
        var cur: WeakReference<IStateCallback>? = null
        for (c in this.stateCallback) {
            if (c?.get() == stateCallback) {
                cur = c
                break
            }
        }
        if (cur != null) {
            this.stateCallback.remove(cur)
        }
    }

    override fun resetPlay() {
        log(">>> SheetPlayer resetPlay")
        INativePlayer.instance().nativePlayerResetPlay(pointer)
        log("<<< SheetPlayer resetPlay")
    }

    override fun scrollToBeginAtEnd(scroll: Boolean) {
        INativePlayer.instance().nativePlayerScrollToBeginAtEnd(pointer, scroll)
    }

    override fun scrollToFirstPlayChord(): Boolean {
        return INativePlayer.instance().nativePlayerScrollToFirstPlayChord(pointer)
    }

    override fun seekTo(time: Float) {
        INativePlayer.instance().nativePlayerSeekTo(pointer, time)
    }

    override fun seekToChord(index: Int): Boolean {
        return INativePlayer.instance().nativePlayerSeekToChord(pointer, index)
    }

    override fun seekToFirstPlayChord(): Boolean {
        return INativePlayer.instance().nativePlayerSeekToFirstPlayChord(pointer)
    }

    override fun setAccompanimentChannelVolume(index: Int, volume: Float) {
        INativePlayer.instance().nativePlayerSetAccompanimentChannelVolume(pointer, index, volume)
    }

    override fun setAccompanimentMute(mute: Boolean) {
        INativePlayer.instance().nativePlayerSetAccompanimentMute(pointer, mute)
    }

    override fun setAccompanimentOffsetTime(offsetTimeMs: Int) {
        INativePlayer.instance().nativePlayerSetAccompanimentOffsetTime(pointer, offsetTimeMs)
    }

    override fun setAccompanimentTypeVolume(type: String, volume: Float) {
        INativePlayer.instance().nativePlayerSetAccompanimentTypeVolume(pointer, type, volume)
    }

    override fun setAccompanimentVolume(volume: Float) {
        INativePlayer.instance().nativePlayerSetAccompanimentVolume(pointer, volume)
    }

    /**
     * Sends the pressure on channel 7 with controller number 160 through the generic control-event
     * call, as setPedal and setReverb do with 64 and 91.
     */
    override fun setAfterTouch(pressure: Int) {
        INativePlayer.instance().nativePlayerSendControlEvent(pointer, 7, 160, pressure)
    }

    /**
     * Re-checks the headset, then sends the stored keyboard volume and the headset volume to the
     * native player; returns early, sending nothing, if the application context is gone.
     */
    fun setAudioMidiVolume() {
        val context = contextRef.get() ?: return
        checkHeadset(context)
        val midiMidiVolume = getMidiKeyboardVolume(context)
        INativePlayer.instance().nativePlayerSetMidiKeyboardVolume(pointer, midiMidiVolume)
        val audioVolume = getAudioVolume(context)
        Log.i("SheetPlayer", "nativePlayerSetSystemAudioVolume audioVolume = $audioVolume midiVolume=$midiMidiVolume")
        INativePlayer.instance().nativePlayerSetSystemAudioVolume(pointer, audioVolume)
    } 

    override fun setChannelMute(channel: Int, aValue: Boolean) {
        INativePlayer.instance().nativePlayerSetChannelMute(pointer, channel, aValue)
    }

    override fun setChannelVolume(channel: Int, volRatio: Float) {
        INativePlayer.instance().nativePlayerSetChannelVolume(pointer, channel, volRatio)
    }

    /**
     * Replaces the single countdown listener; the list managed by addCountDownCallback is separate
     * and unaffected.
     */
    override fun setCountDownCallback(c: ICountDownCallback) {
        countDownCallback = WeakReference(c)
    }

    /**
     * Sends sound ordinal 0, the same as passing the first ECountDownSound value to the
     * two-argument overload.
     */
    override fun setCountDownMode(mode: ECountDownMode) {
        INativePlayer.instance().nativePlayerSetCountDownMode(pointer, mode.ordinal, 0)
    }

    override fun setCountDownMode(mode: ECountDownMode, sound: ECountDownSound) {
        INativePlayer.instance().nativePlayerSetCountDownMode(pointer, mode.ordinal, sound.ordinal)
    }

    fun addCountDownCallback(countDownCallback: ICountDownCallback) {
        countDownCallbacks.add(WeakReference(countDownCallback))
    }

    /**
     * Removing during the loop is possible only because the loop breaks right after the removal;
     * continuing past it would make the iterator throw.
     */
    fun removeCountDownCallback(countDownCallback: ICountDownCallback) {
        for (ref in countDownCallbacks) {
            if (ref.get() == countDownCallback) {
                countDownCallbacks.remove(ref)
                break
            }
        }
    }

    /**
     * The nullable setters below follow one pattern: a listener is wrapped in a weak reference,
     * and null clears the slot.
     */
    override fun setCursorCallback(c: ICursorCallback?) {
        cursorCallback = if (c != null) WeakReference(c) else null
    }

    override fun setDcgFingerCallback(c: IDcgFingerCallback?) {
        dcgFingerCallback = if (c != null) WeakReference(c) else null
    }

    override fun setDcgFingerType(left: Int, right: Int): Int {
        return INativePlayer.instance().nativePlayerSetDcgFingerType(pointer, left, right)
    }

    override fun setDebuggerCallback(c: IDebuggerCallback?) {
        debuggerCallback = if (c != null) WeakReference(c) else null
    }

    override fun setDemoVideoFrameCallback(c: IDemoVideoFrameCallback?) {
        videoFrameCallback = if (c != null) WeakReference(c) else null
    }

    override fun setDemoVideoMute(mute: Boolean): Boolean {
        return INativePlayer.instance().nativePlayerSetDemoVideoMute(pointer, mute)
    }

    override fun setDemoVideoTimestampDelta2Midi(value: Int) {
        INativePlayer.instance().nativePlayerSetDemoVideoTimestampDelta2Midi(pointer, value)
    }

    override fun setDemoVideoVolume(volume: Float): Boolean {
        return INativePlayer.instance().nativePlayerSetDemoVideoVolume(pointer, volume)
    }

    /**
     * The view's preview repeat is the inverse of the flag, and the view is updated synchronously
     * before the native call.
     */
    override fun setDisabledRepeat(disable: Boolean) {
        sheetPlayerView?.get()?.enablePreviewRepeat(!disable)
        INativePlayer.instance().nativePlayerSetDisabledRepeat(pointer, disable)
    }

    /**
     * Notifies the track listener synchronously on the caller's thread after the native call
     * returns.
     */
    override fun setEnabledChannel(channel: Int) {
        INativePlayer.instance().nativePlayerSetEnabledChannel(pointer, channel)
        trackCallback?.get()?.onChannelChange(channel)
    }

    override fun setEnabledTrack(track: Int) {
        INativePlayer.instance().nativePlayerSetEnabledTrack(pointer, track)
        trackCallback?.get()?.onTrackChange(track)
    }

    override fun setInitialTempo(tempo: Int) {
        INativePlayer.instance().nativePlayerSetInitialTempo(pointer, tempo)
    }

    /**
     * Calls the same native function as setInitialTempo.
     */
    override fun setFixedTempo(tempo: Int) {
        INativePlayer.instance().nativePlayerSetInitialTempo(pointer, tempo)
    }

    fun setInstrumentFifths(fifths: Int) {
        INativePlayer.instance().nativePlayerSetInstrumentFifths(pointer, fifths)
    }

    override fun setJianpuMode(showDiand: Int) {
        INativePlayer.instance().nativePlayerSetJianpuMode(pointer, showDiand)
    }

    override fun setLoopAll(loop: Boolean) {
        INativePlayer.instance().nativePlayerSetLoopAll(pointer, loop)
    }

    override fun setLyricProgressCallback(c: ILyricPlayerProgressCallback?) {
        this.lyricProgressCallback = if (c != null) WeakReference(c) else null
    }

    override fun setLyricsCallback(c: ILyricsCallback?) {
        this.lyricsCallback = if (c != null) WeakReference(c) else null
    }

    override fun setMeasureCallback(c: IMeasureCallback?) {
        measureCallback = if (c != null) WeakReference(c) else null
    }

    override fun setMetronomeBeat(beats: Int, beatNote: Int) {
        INativePlayer.instance().nativePlayerSetMetronomeBeat(pointer, beats, beatNote)
    }

    override fun setMetronomeBpm(bpm: Float) {
        Log.i("xmlscore", "setMetronomeBpm ${bpm}")
        INativePlayer.instance().nativePlayerSetMetronomeBpm(pointer, bpm)
    }

    override fun setMetronomeOn(on: Boolean) {
        INativePlayer.instance().nativePlayerSetMetronomeOn(pointer, on)
    }

    override fun setMetronomeVolume(volume: Float) {
        INativePlayer.instance().nativePlayerSetMetronomeVolume(pointer, volume)
    }

    override fun setMp3ProgressCallback(c: IMp3PlayerProgressCallback?) {
        mp3ProgressCallback = if (c != null) WeakReference(c) else null
    }

    override fun setMute(mute: Boolean) {
        INativePlayer.instance().nativePlayerSetMute(pointer, mute)
    }

    fun setNotifyEventCallback(c: INotifyEventCallback?) {
        notifyEventCallback = if (c != null) WeakReference(c) else null
    }

    override fun setPedal(pressure: Int) {
        INativePlayer.instance().nativePlayerSendControlEvent(pointer, 7, 64, pressure)
    }

    override fun setPhraseCallback(c: IPhraseCallback?) {
        phraseCallback = if (c != null) WeakReference(c) else null
    }

    /**
     * Maps channel 7 to the given program through the same native call as
     * mapChannel2OtherInstrument.
     */
    override fun setProgram(program: Int) {
        INativePlayer.instance().nativePlayerMapChannel2OtherInstrument(pointer, 7, program)
    }

    override fun setReverb(pressure: Int) {
        INativePlayer.instance().nativePlayerSendControlEvent(pointer, 7, 91, pressure)
    }

    override fun setSeekChangeCallback(c: ISeekChangeCallback?) {
        seekChangeCallback = if (c != null) WeakReference(c) else null
    }

    /**
     * Setting the main view does not change activeViewIndex; scroll events still need it to be 0.
     */
    override fun setSheetPlayerView(v: ISheetView?) {
        log("SheetPlayer setSheetPlayerView")
        sheetPlayerView = if (v != null) WeakReference(v) else null
    }

    override fun setSingleLineMode(singleLineMode: Boolean) {
        INativePlayer.instance().nativePlayerSetSingleLineMode(pointer, singleLineMode)
    }

    override fun setTrackCallback(c: ITrackCallback?) {
        trackCallback = if (c != null) WeakReference(c) else null
    }

    override fun setTrackVolume(track: Int, volume: Float) {
        INativePlayer.instance().nativePlayerSetTrackVolume(pointer, track, volume)
    }

    override fun setSpeed(speed: Float) {
        INativePlayer.instance().nativePlayerSetSpeed(pointer, speed)
    }

    override fun setTempo(tempo: Int) {
        INativePlayer.instance().nativePlayerSetTempo(pointer, tempo)
    }

    override fun setTempoChangeCallback(c: ITempoChangeCallback?) {
        this.tempoChangeCallback = if (c != null) WeakReference(c) else null
    }

    override fun setTransposition(semitone: Short) {
        INativePlayer.instance().nativePlayerSetTransposition(pointer, semitone)
    }

    override fun setTrialEndCallback(c: IPlayerTrialEndCallback?) {
        if (c != null) {
            trialEndCallback = WeakReference(c)
        } else {
            trialEndCallback = null
        }
    }

    override fun setTrialMeasureCount(aiMeasureCount: Int, graceMeasureCount: Int) {
        INativePlayer.instance().nativePlayerSetTrialMeasureCount(pointer, aiMeasureCount, graceMeasureCount)
    }

    override fun setVolume(volume: Float) {
        INativePlayer.instance().nativePlayerSetVolume(pointer, volume)
    }

    /**
     * Only the value 0 lets native scroll callbacks move the main view; any other value stops
     * them.
     */
    override fun setWaterfallActiveView(activeViewIndex: Int) {
        log("SheetPlayer::setWaterfallActiveView($activeViewIndex)")
        this.activeViewIndex = activeViewIndex
    }

    /**
     * Records the multi-line view and clears the main view, so scroll, tonality, cursor-line and
     * phrase updates stop reaching any view until setSheetPlayerView is called again.
     */
    override fun setWaterfallMultiLineView(v: ISheetView?) {
        if (v != null) {
            log(">>> SheetPlayer::setWaterfallMultiLineView $v is not null")
            multiLineView = WeakReference(v)
            sheetPlayerView = null
            v.setLoopABTipsEnabled(false)
            val sheetV: SheetPlayerView? = v as? SheetPlayerView
            log("SheetPlayer setWaterfallMultiLineView v=$sheetV, multiLineView=${multiLineView}")
            sheetV?.setSingleLineMode(false)
            sheetV?.setWaterfallMode(true)
            sheetV?.attachPlayerNoCallback(this)
            // The native player is switched to single-line mode even here, while the multi-line
            // view itself was just set to multi-line.
            setSingleLineMode(true)
            log("<<< SheetPlayer::setWaterfallMultiLineView sheetV is not null")
        } else {
            log("SheetPlayer::setWaterfallMultiLineView sheetV is null")
            multiLineView = null
        }
    }

    /**
     * Records the single-line view, which loopABMeasure, loopABMeasureAndIndex and loopABCancel
     * then drive, and clears the main view as the multi-line setter does.
     */
    override fun setWaterfallSingleLineView(v: ISheetView?) {
        if (v != null) {
            log(">>> SheetPlayer::setWaterfallSingleLineView $v is not null")
            singleLineView = WeakReference(v)
            sheetPlayerView = null
            val sheetV: SheetPlayerView? = v as? SheetPlayerView
            log("SheetPlayer setWaterfallSingleLineView v=$sheetV, singleLineView=${singleLineView}")
            sheetV?.disableLoopABCallback()
            sheetV?.setLoopABTipsEnabled(false)
            setSingleLineMode(true)
            sheetV?.setSingleLineMode(true)
            sheetV?.setWaterfallMode(true)
            // Unlike the multi-line setter, which uses attachPlayerNoCallback, this view attaches
            // with attachPlayer.
            sheetV?.attachPlayer(this)
            log("<<< SheetPlayer::setWaterfallSingleLineView sheetV is not null")
        } else {
            singleLineView = null
            log("SheetPlayer::setWaterfallSingleLineView sheetV is null")
        }
    }

    /**
     * Replaces only the main soundfont path and sends empty strings for the other two paths.
     */
    override fun setupSoundfont(fontPath: String) {
        INativePlayer.instance().nativePlayerSetupSoundfont(pointer, fontPath, "", "")
    }

    /**
     * The native cursor line changes now; the view follows later on the main thread, and only when
     * the main view is a SheetPlayerView.
     */
    override fun showCursorLine(show: Boolean) {
        INativePlayer.instance().nativePlayerShowCursorLine(pointer, show)

        GlobalScope.launch(Dispatchers.Main) {
            (sheetPlayerView?.get() as? SheetPlayerView)?.showCursorLine(show)
        }
    }

    override fun soundOnPlaceTo(sound: Boolean) {
        INativePlayer.instance().nativePlayerSoundOnPlaceTo(pointer, sound)
    }

    override fun start() {
        log(">>> SheetPlayer start")
        INativePlayer.instance().nativePlayerStart(pointer)
        log("<<< SheetPlayer start")
    }

    override fun startMetronome(start: Boolean) {
        INativePlayer.instance().nativePlayerStartMetronome(pointer, start)
    }

    override fun stopAtTrialEnd(stop: Boolean) {
        INativePlayer.instance().nativePlayerStopAtTrialEnd(pointer, stop)
    }

    /**
     * The view takes a zero-based index, so index_base1 = 1 selects view phrase 0; the view update
     * is queued to the main thread and runs after the native switch has returned.
     */
    override fun switchToPhrase(index_base1: Int): Boolean {
        GlobalScope.launch(Dispatchers.Main) {
            if (sheetPlayerView != null) {
                sheetPlayerView?.get()?.switchToPhrase(index_base1 - 1)
            }
        }
        return INativePlayer.instance().nativePlayerSwitchToPhrase(pointer, index_base1)
    }

    override fun switchToWaterfallMode(wf: Boolean) {
        INativePlayer.instance().nativePlayerSwitchToWaterfallMode(pointer, wf)
    }

    /**
     * Returns at once; the volumes and the native load run on an IO coroutine, so loading results
     * reach callers only through the native callbacks.
     */
    override fun load(
        file: File,
        lyricFile: File?,
        initMidi: Boolean,
        curLang: String?
    ) {
        this.curLang = curLang
        GlobalScope.launch(Dispatchers.IO) {
            setAudioMidiVolume()
            INativePlayer.instance().nativePlayerLoad(pointer, file.absolutePath, lyricFile?.absolutePath, initMidi)
        }
    }

    override fun load(
        file: File,
        lyricFile: File?,
        curLang: String?
    ) {
        load(file, lyricFile, true, curLang)
    }

    override fun load(url: String, lyric: String?, curLang: String?) {
        load(url, lyric, true, curLang)
    }

    /**
     * Fetches the score, then the lyric if one was given; every state listener gets
     * DownloadCcmzError when the score fetch fails, on the thread ScoreFileManager calls back on.
     */
    override fun load(url: String, lyric: String?, initMidi: Boolean, curLang: String?) {
        val context = contextRef.get() ?: return
        Log.d("SheetPlayer", "SheetPlayer load url:$url")
        ScoreFileManager.fetchFile(context, url) { xmlFile: File? ->
            Log.d("SheetPlayer", "load url result:${xmlFile?.absolutePath}")
            if (xmlFile == null) {
                for (c in stateCallback) {
                    c?.get()?.onError(EPlayerErrorCode.DownloadCcmzError, "error to download music")
                }
            }
            if (xmlFile != null) {
                if (lyric != null) {
                    // The score is loaded even when the lyric fetch fails, with a null lyric file
                    // in that case.
                    ScoreFileManager.fetchFile(context, lyric) { lyricFile: File? ->
                        load(xmlFile, lyricFile, initMidi, curLang)
                    }
                } else {
                    load(xmlFile, null, initMidi, curLang)
                }

            }
        }
    }

    override fun load(bytes: ByteArray) {
        load(bytes, true)
    }

    /**
     * Writes the bytes to a fixed cache file, so each call overwrites the file from the previous
     * one; a write or load exception is swallowed and nothing is reported.
     */
    override fun load(bytes: ByteArray, initMidi: Boolean, curLang: String?) {
        this.curLang = curLang
        GlobalScope.launch(Dispatchers.IO) {
            val context = contextRef.get() ?: return@launch
            val file = File(context.cacheDir, "tmp.ccmz")
            try {
                file.outputStream().use { outputStream ->
                    outputStream.write(bytes)
                    outputStream.flush()
                }
                log("SheetPlayer load initMidi=$initMidi")
                INativePlayer.instance().nativePlayerLoad(pointer, file.absolutePath, null, initMidi)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Language passed to the last load, kept here and readable through getCurLang; it is not sent
     * to the native player.
     */
    private var curLang: String? = null
    fun getCurLang():String? {
        return curLang;
    }
    fun setCurLang(curLang: String?) {
        this.curLang = curLang
    }

    /**
     * Accepts only -1, 0 and 1; any other value returns false without a native call.
     */
    override fun ChangeOctave(i: Int):Boolean {
        if (i==0||i==1||i==-1) {
            return INativePlayer.instance().nativePlayerChangeOctave(pointer, i)
        }
        return false
    }

    override fun GetChangedOctave(): Int{
        return INativePlayer.instance().nativePlayerGetChangedOctave(pointer)
    }

    override fun SetMidiChannelMode(mode: Int) {
         INativePlayer.instance().nativePlayerSetMidiChannelMode(pointer, mode)
    }
}
