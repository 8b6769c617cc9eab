package renrevel.library.sheetplayer

/**
 * 屏幕滚动
 * @param fromMeasure 起始小节号
 * @param fromIndex 起始小节首个音符索引
 * @param toMeasure 结束小节号
 * @param toIndex 结束小节首个音符索引
 * @param offset 屏幕滚动偏移
 * @param duration 播放时长
 * @param maxMeasure 最大小节号
 * @param nextStartMeasure 下一次滚动开始小节号
 * @param timeToMeasureEnd 本次滚动至所在小节播完毕剩余时长
 */
internal fun SheetPlayer.notifyScrollFromTo(fromMeasure: Int, fromIndex: Int, toMeasure: Int,toIndex: Int,
                                            offset: Int, duration: Int, maxMeasure: Int, nextStartMeasure: Int,
                                            timeToMeasureEnd: Int)
{
    // All nine values pass through unchanged and in order; offset, nextStartMeasure and
    // timeToMeasureEnd are computed by callers, not here.
    cursorCallback?.get()?.onScrollFromTo(fromMeasure, fromIndex, toMeasure,toIndex, offset, duration, maxMeasure, nextStartMeasure, timeToMeasureEnd)
}
