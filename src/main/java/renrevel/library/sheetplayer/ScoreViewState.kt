/*
 * Holds mutable display settings for a score view, each with a default, where a null field means
 * that no value was set.
 */
package renrevel.library.sheetplayer

import android.graphics.Color
import com.galnero.xmlscore.view.IScoreView

/**
 * cursorColor's literal is a Long in Kotlin because it exceeds Int range, so toInt wraps it to a
 * negative Int holding the same 32-bit ARGB pattern, with alpha 0xFF.
 */
internal class ScoreViewState(
    var isCursorHide: Boolean = false,
    var bgColor: Int = Color.TRANSPARENT,
    var previewRepeatColor: Int? = null,
    var enablePreviewRepeat: Boolean = true,
    var isShowComposer: Boolean = true,
    var displayMode: IScoreView.DisplayMode = IScoreView.DisplayMode.OnePage,
    var fgColor: Int = Color.BLACK,
    var isCursorTraceSuitable: Boolean = false,
    var staffBgColor: Int = Color.TRANSPARENT,
    var scoreMode: IScoreView.ScoreMode = IScoreView.ScoreMode.Stave,
    var showWholeLineCursor: Boolean = false,
    var isShowHarmony: Boolean = true,
    var onelineScrollMode: IScoreView.OnelineScrollMode = IScoreView.OnelineScrollMode.Smooth,
    var onePageScrollMode: IScoreView.OnePageScrollMode = IScoreView.OnePageScrollMode.Default,
    var onelineCursorPos: Int? = null,
    var cursorColor: Int = 0xFFFFA349.toInt(),
    var isShowTitle: Boolean = true,
    var isShowMetronome: Boolean = true,
    var cursorWidth: Double? = null,
    var isShowMeasureNum: Boolean = true,
    var restNoteColor: Int? = null,
    var tieEndColor: Int? = null,
    var uniformOneLine: Boolean = false,
    var isShowVersion: Boolean = true,
    var enabledTrack: Int = -100,
    var onelineLeftMargin: Int? = null
)
