/*
 * Declares the recorder contract, and the companion's create builds a new MidiRecorder for the
 * given Android context on each call.
 */
package renrevel.library.ai

import android.content.Context

interface IMidiRecorder {
    fun setUid(uid: Long)

    // 设置回调
    fun setCallback(callback: IMidiRecorderCallback)

    fun setScoreId(scoreId: Long)

    // 设置录音最大时长
    fun setMaxDuration(maxDuration: Int)

    // 开始录音
    fun start(): Boolean

    // 暂停录音
    fun pause(): Boolean

    // 继续录音
    fun resume(): Boolean

    // 停止录音
    fun stop(): Boolean

    /**
     * flag is passed straight to native code as its upload switch, and the Boolean result comes
     * from native code.
     */
    fun upload(flag: Boolean): Boolean

    fun getMidiFilePath(): String?

    // 销毁对象
    fun destroy()

    // 音频中间格式PCM转换为MP3
    fun pcm2mp3(
        pcmPath: String,
        channels: Int,
        sampleRate: Int,
        bitRate: Int,
        quality: Int,
        mode: Int,
        mp3Path: String,
    )

    companion object {
        // Each call creates a separate native recorder, so each returned object must be destroyed
        // on its own.
        fun create(context: Context): IMidiRecorder {
            return MidiRecorder(context)
        }
    }
}
