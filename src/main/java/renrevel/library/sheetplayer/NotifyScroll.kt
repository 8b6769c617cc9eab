package renrevel.library.sheetplayer

/**
 * 屏幕滚动
 * @param measure 小节号
 * @param index 音符索引
 * @param milliseconds 播放时长
 */
internal fun SheetPlayer.notifyScroll(measure: Int, index: Int, milliseconds: Int)
{
    // Same null guard: with no cursor callback, the scroll is dropped.
    cursorCallback?.get()?.onScroll(measure, index, milliseconds)
}
