/*
 * Declares the public control surface of the sheet player, along with companion factories that
 * hide the concrete SheetPlayer class. Callers get an instance from create, load MIDI data through
 * one of the load overloads, and then drive playback, looping, tempo, metronome, volume, lyrics
 * and views through the member methods. State and note listeners use add/remove pairs, while most
 * other listeners are installed through single set…Callback methods that take nullable arguments.
 * The sections group lifecycle, general, playback, volume, accompaniment, lyric and demo-video
 * operations.
 */
package renrevel.library.sheetplayer

import android.content.Context
import java.io.File

interface ISheetPlayer {

    /**
     * Both factories build the same SheetPlayer class; they differ only in the legacy-MIDI flag
     * passed to it.
     */
    companion object {
        // 创建播放器
        fun create(context: Context): ISheetPlayer {
            // Passing false here makes create(context) equivalent to
            // createWithLegencyMidi(context, false).
            return SheetPlayer(context, false)
        }

        // 创建播放器，可设置是否使用旧版 midi
        fun createWithLegencyMidi(context: Context, forLegencyMidi: Boolean): ISheetPlayer {
            return SheetPlayer(context, forLegencyMidi)
        }

        // 获取 sdk 版本
        fun getSdkVersion(): String {
            // Static helper that delegates to Utils, so it needs no player instance.
            return Utils.getSdkVersion()
        }

        // 打印版本信息
        fun print(context: Context) {
            Utils.printVersion(context)
        }
    }

    //************************************************一、生命周期相关接口************************************************//

    /**
     * 设置soundfont资源
     */
    fun setupSoundfont(assetPath: String)

    /**
     * 准备播放器
     */
    fun preparePlay()

    /**
     * 开始播放
     */
    fun start()

    /**
     * 暂停播放
     */
    fun pause()

    /**
     * 重置播放器为可播放状态
     */
    fun resetPlay()

    /**
     * 注销播放器
     */
    fun destroy()

    /**
     * 获取播放器状态
     */
    fun getState(): EPlayState

    /**
     * 播放器是否已就绪
     */
    fun isReady(): Boolean

    /**
     * Keep the object passed here, because removeStateCallback takes a callback as its argument
     * and is the counterpart of this method.
     */
    fun addStateCallback(callback: IStateCallback)

    fun removeStateCallback(callback: IStateCallback)

    /**
     * Note listeners follow the same add/remove pairing as state listeners.
     */
    fun addNoteCallback(callback: INoteCallback)

    fun removeNoteCallback(callback: INoteCallback)

    //************************************************二、通用接口************************************************//

    /**
     * 获取转调参数
     */
    fun getTransposition(): Int

    /**
     * 设置转调参数
     * @param value 转调值
     */
    fun setTransposition(value: Short)

    /**
     * 依据某个调转调
     *
     * @param aTonality 英文调号
     * @return true 如果切换成功
     */
    fun changeTonality(aTonality: String?): Boolean

    /**
     * 获取midi数据的原调
     */
    fun getOriginalTonality(): String

    /**
     * 获取当前播放的调
     * */
    fun getTonality(): String?

    /**
     * 设置琴键升降八度
     *
     * @param aNumber 升降八度数
     * @return true 成功，false 失败
     */
    fun ChangeOctave(aNumber: Int): Boolean

    /**
     * 获取琴键升降八度值
     *
     * @return 升降八度
     */
    fun GetChangedOctave(): Int

    fun getChromaticByProgram(program: Int): String

    /**
     * 自动延音开关
     */
    fun setAutoPedal(value: Boolean)

    fun isAutoPedal(): Boolean

    fun stopAtTrialEnd(isCancel: Boolean)

    /**
     * The listener is nullable, unlike the listener taken by setCountDownCallback.
     */
    fun setTrialEndCallback(trialStopListener: IPlayerTrialEndCallback?)

    fun setEnabledTrack(aTrack: Int)

    fun getEnabledTrack(): Int

    fun scrollToBeginAtEnd(value: Boolean)

    fun setDebuggerCallback(callback: IDebuggerCallback?)

    // 是否单行瀑布流模式
    fun setSingleLineMode(singleLineMode: Boolean)

    // 设置简谱显示模式
    fun setJianpuMode(mode: Int)

    fun SetMidiChannelMode(mode: Int)

    // 设置当前激活的瀑布流视图
    fun setWaterfallActiveView(viewId: Int)

    //************************************************三、播放相关接口************************************************//

    /**
     * 加载midi
     */
    fun load(midi: String, lyric: String? = null, tonality: String? = null)

    /**
     * Mirrors the String overload with File arguments and the same defaults, so load(file) or
     * load(file, null) resolves here rather than to the isLibFile variant.
     */
    fun load(midi: File, lyric: File? = null, tonality: String? = null)

    /**
     * A call with only a byte array resolves to this overload rather than the next one, because
     * Kotlin prefers the candidate that needs no default arguments.
     */
    fun load(midiData: ByteArray)

    /**
     * isLibFile has no default, so it must be given explicitly to reach this overload; only
     * tonality can be left out.
     */
    fun load(midiData: ByteArray, isLibFile: Boolean, tonality: String? = null)

    /**
     * Unlike the overloads above, lyric has no default here.
     */
    fun load(midi: String, lyric: String?, isLibFile: Boolean, tonality: String? = null)

    /**
     * Mirrors the String variant above: lyric must be supplied, even as null, before isLibFile.
     */
    fun load(midi: File, lyric: File?, isLibFile: Boolean, tonality: String? = null)

    // 获取midi时长
    fun getDuration(): Int

    fun seekToFirstPlayChord(): Boolean

    fun scrollToFirstPlayChord(): Boolean

    /**
     * The position is taken as a Float tick, while getCurrentTick reports an Int, so callers
     * round-tripping a position must convert.
     */
    fun seekTo(tick: Float)

    /**
     * Positions by measure and index within the measure rather than by tick; playSound selects
     * whether the move sounds.
     */
    fun placeTo(measure: Int, index: Int, playSound: Boolean)

    fun getCurrentTick(): Int

    // 获取当前是第几个和弦
    fun getCurrentChord(): Int

    fun isPlaying(): Boolean

    /**
     * 是否启用循环播放
     */
    fun isLoopAll(): Boolean

    /**
     * 启用/禁用循环播放
     *
     * @param isLoop
     */
    fun setLoopAll(isLoop: Boolean)

    /**
     * 禁用/启用重复小节
     */
    fun setDisabledRepeat(isDisabledRepeat: Boolean)

    fun isDisabledRepeat(): Boolean

    fun isMute(): Boolean

    fun setMute(value: Boolean)

    fun isAutoFingerSupported(): Boolean

    /**
     * The result is nullable, so callers must handle a missing list of descriptions.
     */
    fun getPhrasesDesc(): ArrayList<String>?

    fun getPhrasesJson(): String?

    // 获取总乐句个数
    fun getPhrasesCount(): Int

    /**
     * Each phrase's data is returned as a single Long looked up by phrase index.
     */
    fun getPhraseData(index: Int): Long

    fun getCurrentPhrase(): Int

    fun getLastPhrase(): Int

    fun seekToChord(index: Int): Boolean

    fun moveChord(stepChord: Int): Boolean

    // 移动到下一个和弦
    fun moveToNextChord()

    /**
     * Sets an A-B loop on whole measures; loopABMeasureAndIndex narrows both ends to an index
     * inside the measure, and loopABCancel is the counterpart that cancels it.
     */
    fun loopABMeasure(start: Int, end: Int)

    fun loopABMeasureAndIndex(startMeasure: Int, endMeasure: Int, startIndex: Int, endIndex: Int)

    /**
     * The result is nullable, so a range may be absent.
     */
    fun getNoteRange(): Pair<Int, Int>?

    fun loopABCancel()

    /**
     * Returns the MidiData value type (note list plus duration), or null.
     */
    fun getMidiData(): MidiData?

    fun getPhraseDesc(index: Int): String?

    fun setPhraseCallback(callback: IPhraseCallback?)

    fun setMeasureCallback(callback: IMeasureCallback?)

    fun loadMp3(filePath: String): Boolean

    fun prepareMp3Player()

    fun pauseLyricAlone(): Boolean

    fun isMetronomeOn(): Boolean

    /**
     * Takes the tempo as an Int bpm, whereas setMetronomeBpm takes a Float.
     */
    fun setFixedTempo(bpm: Int)

    fun ignoreTempoChange(isIgnore: Boolean)

    fun startMetronome(enable: Boolean)

    fun playMetronome(isStop: Boolean): Boolean

    // 设置节拍器强拍和弱拍信息
    fun setMetronomeBeat(strong: Int, weak: Int)

    fun setMetronomeBpm(bpm: Float)

    fun setMetronomeOn(isOn: Boolean)

    fun mp3SeekTo(time: Int)

    fun getMp3Duration(): Int

    fun getMp3Time(): Int

    fun isLyricPlaying(): Boolean

    fun stopLyricAlone(): Boolean

    fun getLyricPlayerState(): EPlayState

    /**
     * Takes the note as a Short; noteOff with the same value is the matching release call.
     */
    fun noteOn(note: Short)

    fun noteOff(note: Short)

    fun setCursorCallback(callback: ICursorCallback?)

    fun setTempoChangeCallback(callback: ITempoChangeCallback?)

    /**
     * 是否展示小节光标线
     *
     * @param show
     */
    fun showCursorLine(show: Boolean)

    /**
     * ai试奏相关接口
     */
    fun getTrialMeasureCount(): Int

    fun getAiTrialMeasureCount(): Int

    /**
     * Sets both trial counts in one call; they are read back separately through
     * getTrialMeasureCount and getAiTrialMeasureCount.
     */
    fun setTrialMeasureCount(aTrial: Int, aAiTrial: Int)

    fun switchToPhrase(phraseIndex: Int): Boolean

    //************************************************四、音量、音效及声道相关接口************************************************//

    fun enableAllTones(aValue: Boolean)

    /**
     * 获取轨道数
     */
    fun getTrackCount(): Int

    /**
     * 设置播放器主音量
     *
     * @param volRatio 主音量配比
     */
    fun setVolume(volRatio: Float)

    /**
     * 得到主音量
     */
    fun getVolume(): Float

    /**
     * 设置轨道音量
     *
     * @param track    轨道
     * @param volRatio 音量配比
     */
    fun setTrackVolume(track: Int, volRatio: Float)

    fun isChannelMute(channel: Int): Boolean

    /**
     * Muting is set per channel number; isChannelMute reads back the same per-channel flag.
     */
    fun setChannelMute(channel: Int, aValue: Boolean)

    fun setChannelVolume(channel: Int, volRatio: Float)

    fun getChannelVolume(channel: Int): Float

    fun setSpeed(speed: Float)

    fun getSpeed(): Float

    fun getChannels(): IntArray

    fun getChannelName(channel: Int): String

    fun getChannelProgram(channel: Int): Int

    fun mapChannel2OtherInstrument(channel: Int, program: Int)

    /**
     * The name lookup may return null.
     */
    fun getProgramName(program: Int): String?

    fun getTrackVolume(track: Int): Float

    fun getSupportedTracks(channel: Int): ArrayList<Int>?

    // 获取通道对应的轨道
    fun getChannelTracks(channel: Int): IntArray?

    fun getChannelCount(): Int

    // 获取当前启用的通道
    fun getEnabledChannel(): Int

    // 设置启用的通道
    fun setEnabledChannel(channel: Int)

    //************************************************五、伴奏相关接口************************************************//

    /**
     * 设置伴奏音量
     *
     * @param volRatio 音量大小
     */
    fun setAccompanimentVolume(volRatio: Float)

    fun getAccompanimentVolume(): Float

    fun enableLoopAbPostEnd(enable: Boolean)

    fun enableLoopAbPreStart(enable: Boolean)

    fun getAccompanimentChannelCount(): Int

    /**
     * 设置伴奏静音
     */
    fun setAccompanimentMute(aValue: Boolean)

    fun isAccompanimentMute(): Boolean

    fun setAccompanimentChannelVolume(channel: Int, volRatio: Float)

    fun getAccompanimentChannelVolume(channel: Int): Float

    fun setAccompanimentOffsetTime(offset: Int)

    // 节拍器音量
    fun getMetronomeVolume(): Float

    // 节拍器音量
    fun setMetronomeVolume(volRatio: Float)

    // 获取倒计时时长
    fun getCountdownDuration(): Int

    // 获取倒计时每拍时间
    fun getCountdownBeatTime(): Int

    fun setAfterTouch(aftertouch: Int)

    fun setTempo(tempo: Int)

    fun setInitialTempo(tempo: Int)

    fun getInitialTempo(): Int

    fun getTempo(): Int

    fun hasAccompaniment(): Boolean

    fun hasHarmony(): Boolean

    fun getAccompanimentPreludeDuration(): Int

    fun getAccompanimentPreludeRemain(): Int

    // 倒计时刷新间隔时间
    fun getCoutndownBeatTimeWithMode(mode: ECountDownMode): Int

    // 获取指定模式下的倒计时拍数
    fun getCoutndownBeatCountWithMode(mode: ECountDownMode): Int

    // 获取指定模式下的倒计时时长
    fun getCountdownDurationWithMode(mode: ECountDownMode): Int

    //************************************************六、歌词相关接口************************************************//

    fun loadLyricUrl(filePath: String): Boolean

    fun loadLyric(filePath: String): Boolean

    fun setLyricVolume(volume: Float): Boolean

    fun getLyricVolume(): Float

    fun playLyric(offset: Int, accompanied: Boolean): Boolean

    fun playLyricAlone(ms_offset: Int, duration: Int): Boolean

    // 释放歌词资源
    fun releaseLyric(): Boolean

    // 停止播放歌词
    fun stopLyric(): Boolean

    fun setProgram(program: Int)

    fun setMp3ProgressCallback(progressCallback: IMp3PlayerProgressCallback?)

    fun setLyricProgressCallback(progressCallback: ILyricPlayerProgressCallback?)

    fun soundOnPlaceTo(onTime: Boolean)

    // 设置歌词回调
    fun setLyricsCallback(callback: ILyricsCallback?)

    fun setSeekChangeCallback(callback: ISeekChangeCallback?)

    fun getLyricsSentenceCount(): Int

    fun getLyricsSentence(position: Int): String?

    fun getLyricsState(): LyricsState?

    fun getCurrentTime(): Int

    fun getNextLyricsSentence(): Int

    fun setPedal(pedalMode: Int)

    fun setReverb(reverbMode: Int)

    //*********************************七、走带动态字体相关接口*********************************
    fun isDemoveVideoMute(): Boolean

    fun setDemoVideoMute(isMute: Boolean): Boolean

    fun setDemoVideoTimestampDelta2Midi(delt: Int)

    fun setDemoVideoFrameCallback(demoVideoFrameCallback: IDemoVideoFrameCallback?)

    fun setDemoVideoVolume(value: Float): Boolean

    fun getDemoVideoVolume(): Float

    fun getDemoVideoFirstFrame(): Boolean

    fun loadDemoVideo(videoPath: String, loadFirstFrame: Boolean): Boolean

    fun playCountdownSound(mainBeat: Int, subBeat: Int): Boolean

    fun enableDebug(enable: Boolean)

    // 设置DCG指法参数
    fun setDcgFingerType(composite: Int, value: Int): Int

    fun setDcgFingerCallback(dcgFingerCallback: IDcgFingerCallback?)

    // 设置乐谱视图
    fun setSheetPlayerView(view: ISheetView?)

    // 注册轨道回调
    fun setTrackCallback(aTrackCallback: ITrackCallback?)

    /**
     * The single-line and multi-line waterfall views are registered through separate setters, each
     * taking a nullable view.
     */
    fun setWaterfallSingleLineView(view: ISheetView?)

    fun setWaterfallMultiLineView(view: ISheetView?)

    fun playSoundEffect(effect: String, loop: Int): Boolean

    fun setCountDownMode(mode: ECountDownMode)

    /**
     * The one-argument overload above leaves the countdown sound unspecified; this one sets mode
     * and sound together.
     */
    fun setCountDownMode(mode: ECountDownMode, sound: ECountDownSound)

    /**
     * The parameter is non-nullable, unlike most callback setters here, so null cannot be passed
     * to it.
     */
    fun setCountDownCallback(countDownCallback: ICountDownCallback)

    fun setAccompanimentTypeVolume(type: String, volRatio: Float)

    /**
     * Returns a nullable list of type keys; setAccompanimentTypeVolume and
     * getAccompanimentTypeName take one of these type strings as their argument.
     */
    fun getAccompanimentTypes(): List<String>?

    fun getAccompanimentTypeName(type: String): String?

    // 切换瀑布流模式
    fun switchToWaterfallMode(switchToWaterMode: Boolean)

    /**
     * 错误日志导出
     */
    fun log(tag: String)
}
