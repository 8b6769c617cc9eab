package renrevel.library.sheetplayer

/**
 * 屏幕滚动
 * @param measure 起始小节号
 * @param index 起始小节首个音符索引
 * @param nextMeasure 下一小节号
 * @param nextIndex 下一小节首个音符索引
 * @param offset 偏移量
 * @param duration 播放时长
 */
internal fun SheetPlayer.notifyScrollTo(measure: Int, index: Int, nextMeasure: Int, nextIndex: Int,
                                        offset: Int, duration: Int)
{
    // Forwarded as given, with no clamping of offset or duration.
    cursorCallback?.get()?.onScrollTo(measure, index, nextMeasure, nextIndex, offset, duration)
}
