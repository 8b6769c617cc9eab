package renrevel.library.sheetplayer

/**
 * seek操作完成,通知播放时长改变
 * @param time 播放时长
 */
internal fun SheetPlayer.notifySeekChange(time: Int)
{
    // time reaches the listener as given; skipped without a seek callback.
    seekChangeCallback?.get()?.onSeekChange(time)
}
