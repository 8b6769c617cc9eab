package renrevel.library.sheetplayer

/**
 * 按小节显示区域变化,通知屏幕滚动
 * @param measure 起始小节号
 * @param index 起始小节首个音符索引
 * @param milliseconds 起始小节播放时长
 * @param nextMeasure 下一小节号
 * @param nextIndex 下一小节首个音符索引
 */
internal fun SheetPlayer.notifyScrollByMeasure(measure: Int, index: Int, milliseconds: Int, nextMeasure: Int, nextIndex: Int)
{
    // Does nothing when cursorCallback is null or its get() returns null.
    cursorCallback?.get()?.onScrollByMeasure(measure, index, milliseconds, nextMeasure, nextIndex)
}
