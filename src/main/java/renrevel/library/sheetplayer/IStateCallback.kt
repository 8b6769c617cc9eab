package renrevel.library.sheetplayer

/**
 * onError has an empty default body, so implementers must override only the two state methods.
 */
interface IStateCallback {
    /**
     * @param state EPlayState 播放状态
     */
    fun onState(state: EPlayState)

    /**
     * @param state EPlayState 播放状态
     */
    fun onStateWithLyric(state: EPlayState)

    /**
     * 播放中出现错误时触发
     * @param errorCode 错误码
     * @param msg 错误消息
     */
    fun onError(errorCode: EPlayerErrorCode, msg: String) {
    }
}
