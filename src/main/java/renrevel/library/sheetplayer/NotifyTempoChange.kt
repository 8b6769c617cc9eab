package renrevel.library.sheetplayer

/**
 * 播放速度改变通知
 * @param tempo 播放速度
 */
internal fun SheetPlayer.notifyTempoChange(tempo: Int)
{
    // tempo is forwarded unchanged; dropped when no tempo callback is reachable.
    tempoChangeCallback?.get()?.onTempoChange(tempo)
}
