package renrevel.library.sheetplayer

/**
 * 试听播放完毕
 * @param measureCount 播放完毕时的小节数
 */
internal fun SheetPlayer.notifyTrialEnd(measureCount: Int)
{
    // Reports measureCount unchanged; skipped if the callback or its get() is null.
    trialEndCallback?.get()?.onTrialEnd(measureCount)
}
