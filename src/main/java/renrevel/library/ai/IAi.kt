/*
 * Declares what callers can do with an Ai session: attach player and view, run and pause playback,
 * drive detection and messy practice, and read back statistics. Every companion factory builds the
 * concrete Ai class, filling omitted arguments with playback id 0, an empty zip URL and false
 * flags. The create overloads always pass false for the last flag; the createWithLegencyMidi
 * overloads let the caller set it. The two find helpers delegate to Ai's static lookups.
 */
package renrevel.library.ai

import android.content.Context
import renrevel.library.sheetplayer.ISheetPlayer
import renrevel.library.sheetplayer.ISheetView

interface IAi {
    companion object {
        /**
         * Same as create(context, 0): no playback id, empty zip URL and both flags false.
         */
        fun create(context:Context):IAi{
            return Ai(context, 0, "", false, false)
        }

        /**
         * Differs from the no-id overload only in the playback id; zip URL stays empty.
         */
        fun create(context: Context, playbackId:Long):IAi{
            return Ai(context, playbackId, "", false, false)
        }

        /**
         * The only create overload that carries a zip URL; legencyMidi stays false.
         */
        fun create(context: Context, playbackId:Long, zipUrl: String, jiansherPlayback:Boolean):IAi{
            return Ai(context, playbackId, zipUrl, jiansherPlayback, false)
        }

        /**
         * Like the zip overload but with an empty zip URL.
         */
        fun create(context: Context, playbackId:Long, jiansherPlayback:Boolean):IAi{
            return Ai(context, playbackId, "", jiansherPlayback, false)
        }

        /**
         * Same as create(context) except the caller chooses legencyMidi.
         */
        fun createWithLegencyMidi(context:Context, legencyMidi:Boolean):IAi{
            return Ai(context, 0, "", false, legencyMidi)
        }

        fun createWithLegencyMidi(context: Context, playbackId:Long, legencyMidi: Boolean):IAi{
            return Ai(context, playbackId, "", false, legencyMidi)
        }

        fun createWithLegencyMidi(context: Context, playbackId:Long, jiansherPlayback:Boolean, legencyMidi: Boolean):IAi{
            return Ai(context, playbackId, "", jiansherPlayback, legencyMidi)
        }

        /**
         * Passes every argument through; each other factory equals this call with defaults filled
         * in.
         */
        fun createWithLegencyMidi(context: Context, playbackId:Long, zipUrl: String, jiansherPlayback:Boolean, legencyMidi:Boolean):IAi{
            return Ai(context, playbackId, zipUrl, jiansherPlayback, legencyMidi)
        }

        /**
         * Returns whatever Long Ai.findPlaybackById yields; the not-found value is decided there.
         */
        fun findPlaybackById(context: Context, id:Long):Long{
            return Ai.findPlaybackById(context, id)
        }

        /**
         * Forwards to Ai.findPlaybackByScoreId, a differently named method.
         */
        fun findPlaybackByScore(context: Context, scoreId:Long):Long{
            return Ai.findPlaybackByScoreId(context, scoreId)
        }
    }


    fun HasReported(): Boolean

    fun InitCursor()

    fun InitScrollPos()

    fun IsPractisingPhraseMessy(): Int

    fun attachPlayer(player: ISheetPlayer)

    fun attachView(view: ISheetView)

    /**
     * Overload adding stopVisibleWhileLoading; which value the one-argument form uses is left to
     * the implementation.
     */
    fun attachView(view: ISheetView, stopVisibleWhileLoading: Boolean)

    fun configParams(config: IAiParams)

    fun cursor2Messy(millionSeconds: Long, delayedTime: Int)

    fun destroy()

    fun detach()

    fun displayPlayback()

    fun enableAccompany(enable: Boolean)

    fun enableComboAnimation(enable: Boolean)

    fun enableComboStars(enable: Boolean)

    fun enableDebug(debug: Boolean)

    fun enableMetronome(enable: Boolean)

    fun enableMetronomeFlash(enable: Boolean)

    fun enablePhraseMessy(phraseMessy: Boolean)

    fun enablePitchShift(enable: Boolean)

    fun enableUploadMp3(enable: Boolean)

    fun endDetect()

    fun getAccompanimentVolume(): Double

    fun getCurrMessy(millionSeconds: Long): Int

    fun getCurrMessyStep(millionSeconds: Long, precent: Int): EAiPracticeStep

    fun getCurrentChord(): Int

    fun getEndIndex(): Int

    fun getEndMeasure(): Int

    fun getInputMode(): EAiInputMode

    fun getMessyCount(millionSeconds: Long): Int

    fun getMode(): EAiMode

    fun getPlaybackId(): Long

    fun getPlayedChords(): Int

    fun getPlayedNotes(): Int

    fun getRecentDuration(): Int

    fun getRemindDelayTime(): Int

    fun getStartIndex(): Int

    fun getStartMeasure(): Int

    fun getState(): EAiState

    fun getTotalChords(): Int

    fun getTotalDuration(): Int

    fun getTotalNotes(): Int

    fun heartBroken(avoidHeartBroken: Int)

    fun isLoop(): Boolean

    fun isPaused(): Boolean

    fun isRecording(): Boolean

    fun isStarted(): Boolean

    fun lightIfStuckFailed(stuckFailedNum: Int)

    fun log(log: String?)

    fun markMessyStep(
        millionSeconds: Long,
        youWrong: Int,
        precept: EAiPracticeStep,
        vibrateModeOpen: Boolean
    )

    fun moveChord(i: Int)

    fun onPauseRecording()

    fun onResumeRecording()

    fun pause()

    fun pauseDetect()

    fun playbackMessy(millionSeconds: Long, playbackMessy: Int)

    fun practiseMessies(millionSeconds: Long)

    fun practiseMessy(millionSeconds: Long, practiseMessy: Int, playbackSpeedUp: Int)

    /**
     * Overload that also takes the practice step to run.
     */
    fun practiseMessy(millionSeconds: Long, practiseMessy: Int, playbackSpeedUp: Int, playbackSteps: EAiPracticeStep)

    fun practisePhraseMessy(phrase: Int, currMessy: Int)

    fun reset()

    fun resetConnectState()

    fun restart()

    fun restartWithAnimation()

    fun resumeDetect()

    fun saveDetectResult()

    fun seekToChord(index: Int): Boolean

    fun setAccompaniment(accompaniment: String?)

    fun setAccompanimentVolume(volume: Double)

    fun setCallback(callback: IAiCallback?)

    fun setDetectingNote(velocity: Int)

    fun setInputMode(inputMode: EAiInputMode)

    fun setLoop(loop: Boolean)

    fun setMode(mode: EAiMode)

    fun setPlaybackMP3(urlString: String, err: Int, duration: Int, playbackLoop: Int)

    fun setRemindDelayTime(remindDelayTime: Int)

    fun setScoreId(scoreId: Long)

    fun setServiceType(serviceType: String)

    fun setUid(uid: Long)

    fun skipNextWhileStuckMode()

    fun start()

    fun startDetect()

    fun stop()

    /**
     * Overload of stop taking a record flag; what the plain stop passes is left to the
     * implementation.
     */
    fun stop(record: Boolean)
}
