/*
 * Holds the display and interaction settings of a score view as one mutable data class: loop A/B
 * progress and drag permissions, jianpu mode, zoom, scroll and paging flags, transposition and
 * note colors. Every property is a var with a default, so a no-argument instance is a complete
 * starting state.
 */
package renrevel.library.sheetplayer

/**
 * As a data class, copy() is shallow, so a copy shares its CCLoopABData and ZoomData objects with
 * the original. The 0xaaaaaaff literal exceeds Int.MAX_VALUE, so it is a Long, and toInt() keeps
 * its low 32 bits as a negative Int.
 */
data class ScoreState(
    var inited: Int = 0,

    var loopABStep: Int = 0,//AB段（第一步：移动A；第二步：移动B；第三步：完成；后续：拖动B或者A）

    var loopABData: CCLoopABData = CCLoopABData(),

    var jianpuMode: Int = 0,//0:none;1:dynamic;2:fixed;

    var locked: Boolean = false,//是否锁定表地不可以滚动

    var zoomData: ZoomData = ZoomData(),

    var isChangeZoom: Boolean = false,

    var covered: Boolean = false,
    var userSeekDisabled: Boolean = false,
    var userClickDisabled: Boolean = false,

    var autoScrollDisabled: Boolean = false,
    var userScrollDisabled: Boolean = false,

    var pageCount: Int = 0,
    var firstPageMeasureCount: Int = -1,
    var trialFirstPage: Boolean = false,

    var drawCountDown: Boolean = false,

    var hideTitle: Boolean = false,
    var hideInfo: Boolean = false,
    var singleLine: Boolean = false,//刻度模式
    var scrollMode: EScrollMode = EScrollMode.Auto,//滚动方式
    var fixedHeader: Boolean = false,//固定表头

    var showAutoFinger: Boolean = false,

    var paged: Boolean = true,
    var autoScale: Boolean = false,//是否开启单行自动缩放
    var enableBlackKey: Boolean = false,//黑键化
    var blackKeyColor: String = "#0000ffff",//黑键化后音符颜色
    var disabledIdColor: Int = 0xaaaaaaff.toInt(),//移调后禁用的音符颜色

    var transposition: Short = 0,

    var loopABTipsEnabled: Boolean = true,
    var loopABDragEnabledWhilePlaying: Boolean = true,
    var loopABDragEnabledWhilePaused: Boolean = true,
    var loopABDragEnabledWhileStopped: Boolean = true,

    var phrasesEnabled: Boolean = false,

    var portamentoEnabled: Boolean = true,//是否开启滑音
    var trackCount: Int = -1,
    var waterfallMode: Boolean = false,
    var tonality: String = "",
    var restEnabled: Boolean = true,

    var composer: String? = null,
) {
}
