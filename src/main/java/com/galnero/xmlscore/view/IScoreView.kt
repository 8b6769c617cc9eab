/*
 * Declares what a score view offers its host: loading score data, layout, scrolling and zoom,
 * cursor movement, highlighting, loop A/B markers, note colouring, transposition, freehand drawing
 * and PDF export. The nested data classes describe the layout that callers read back through
 * scoreLayout, and the enums and CursorProp group the settings the view reads. The view reports
 * state back to the caller only through the IScoreViewStateCallback passed to
 * setScoreViewCallback. Apart from build, version and the callback's didTouchButton, every member
 * here is abstract, so behaviour and call order are set by the implementing class.
 */
package com.galnero.xmlscore.view

import com.galnero.xmlscore.midi.MusMidiData
import com.galnero.xmlscore.model.MusScoreData
import com.galnero.xmlscore.util.Rect
import app.logging.BleScanner

/**
 * ScoreView视图接口
 */
interface IScoreView {
    fun setPadding(left: Int, top: Int, right: Int, bottom: Int)

    var scoreScale: Double

    fun setScrollEnabled(enable: Boolean)

    /**
     * The default value declared here is the one callers get, because a Kotlin override may not
     * declare its own defaults, so animated stays false unless passed.
     */
    fun scrollTo(x: Int, y: Int, animated: Boolean = false)

    /**
     * Nullable, so callers must handle a view that has no layout to report.
     */
    val scoreLayout: ScoreLayout?

    fun getMeasureIdx(x: Float, y: Float): Triple<Int, Int, Double>?

    var displayMode: DisplayMode

    enum class DisplayMode { None, HPages, OneLine, OnePage }

    enum class DrawingTool { Pen, Eraser }

    /**
     * Sealed, so a when over a style can cover Normal and HeadTail exhaustively; both pass
     * bodyColor up to the base, so it can be read without a type check, while headTailColor exists
     * only on HeadTail.
     */
    sealed class HighLightStyle(val bodyColor: Int) {
        /**
         * @param bodyColor the color of rect
         */
        class Normal(bodyColor: Int) : HighLightStyle(bodyColor)

        /**
         * @param headTailColor the color of two ends
         * @param bodyColor the color of rect
         */
        class HeadTail(val headTailColor: Int, bodyColor: Int) : HighLightStyle(bodyColor)
    }

    /**
     * alter is nullable, so an element may carry no value for it and readers must allow for null.
     */
    data class ElemInfo(val mm: Int, val col: Int, val step: Int, val alter: Int?)
    data class MeasureInfo(val mm: Int, val pos: Rect,
            val topMargin: Int, val scale: Double,
            val noteCols: List<Double>? = null)
    data class LineInfo(val mm: Int, val mmCount: Int)
    data class PageInfo(val pp: Int, val pos: Rect, val lines: List<LineInfo>? = null)
    /**
     * Holds page entries and measure entries as two flat lists; PageInfo.lines and
     * MeasureInfo.noteCols default to null, so readers must handle both being absent.
     */
    data class ScoreLayout(val pages: List<PageInfo>, val measures: List<MeasureInfo>)

    data class TrackInfo(val id: Int, val name: String)

    /**
     * 光标属性
     * @param cursorTraceMode None:只指示小节;Line:指示行;RealTime:逐音符移动
     * @param cursorTraceMarginTop 光标跟踪上边距
     * @param cursorTraceMarginBottom 光标跟踪下边距
     * @param isCursorAnimated 光标是否动画
     * @param showWholeLineCursor 显示整行光标
     * @param autoPreviewNextLine 显示下一行光标
     * @param cursorColor 光标颜色
     * @param cursorWidth 光标线宽
     * @param cursorMargin 高度留白
     * @param onelineCursorPos 单行指示光标位置
     * @param onelineScrollMode 单行光标后滚动页面模式，Smooth:平滑滚动（默认值）,Page:分页滚动
     * @param onePageScrollMode 单页滚动至下一页模式
     */
    data class CursorProp(
            var cursorTraceMode: CursorTraceMode = CursorTraceMode.line,
            var cursorTraceMarginTop: Int = 0,
            var cursorTraceMarginBottom: Int = 0,
            var isCursorAnimated: Boolean = true,
            var showWholeLineCursor: Boolean = false,
            var autoPreviewNextLine: Boolean = true,
            var cursorColor: Int? = null,
            var cursorWidth: Double = 0.3,
            var cursorMargin: Double = 2.0,
            var onelineCursorPos: Int? = null,  // 单行指示光标位置
            var curOnelineCursorPos: Int = 0,
            var onelineScrollMode: OnelineScrollMode = OnelineScrollMode.Smooth,
            var onePageScrollMode: OnePageScrollMode = OnePageScrollMode.Default
    )

    /**
     * 光标指示模式类型，None:只指示小节；Line:指示行；RealTime:逐音符移动
     */
    enum class CursorTraceMode {
        /**
         * The constant names are lowercase, so Enum.valueOf matches only "none", "line" and
         * "realtime" exactly as written.
         */
        none,
        line,
        realtime,
    }

    /**
     * 光标类型
     */
    enum class CursorType {
        normal,
        onelineCursor
    }

    /**
     * 单行模式下滚动模式，Smooth:平滑滚动（默认值）,Page:分页滚动
     */
    enum class OnelineScrollMode {
        Smooth, // 默认值
        Page,
    }
    /**
     * 乐谱移动到下一页的动画模式
     */
    enum class OnePageScrollMode {
        Default,  // 默认模式
        Top,      // 顶对齐
        Middle,   // 中对齐
    }

    interface NoteTech {
        val id: String
        val name: String
        val groupId: Int
    }

    val scoreTitle: String?
    val tracks: List<TrackInfo>?

    var isShowVersion: Boolean
    var isShowTitle: Boolean
    var isShowComposer: Boolean
    var isShowSingRhythm: Boolean
    var isShowAutoFinger: Boolean
    var isShowHarmony: Boolean
    var isShowMetronome: Boolean
    var isShowMeasureNum: Boolean
    var scoreMode: ScoreMode
    var uniformOneLine: Boolean

    val lineH: Double

    var cursorPp: Int // 页索引

    /**
     * @param mm 小节索引
     * @param offset 距离小节的Pulses数
     * @param col
     * @param step
     * @param alter
     * @return
     */
    fun moveCursor(mm: Int, offset: Double = 0.0, col: Int? = null,
                   step: Int? = null, alter: Int? = null): Boolean

    /**
     * @param staff
     * @param mm 小节索引
     * @param offset 距离小节的Pulses数
     * @param col
     * @param step
     * @param alter
     * @return
     */
    fun moveCursor(staff: Int, mm: Int = 0, offset: Double = 0.0, col: Int? = null,
                   step: Int? = null, alter: Int? = null): Boolean

    // Draw Frame
    fun flashCursor(duration: Long)
    fun stopFlashCursor()
    fun stopTurnPageAnimation()
    fun stopMoveCursor()
    var isCursorTraceSuitable: Boolean
    fun setCursorTraceMarin(top: Int, bottom: Int)
    /**
     * IntRange includes both ends, so 2..4 selects three values, while a reversed range such as
     * 4..2 has no elements.
     */
    fun highlightMeasures(selection: IntRange, style: HighLightStyle)

    // 转调
    /**
     * 获取所有转调音阶
     * @return
     */
    val allKeys: List<KeyInfo>
    /**
     * @param from 转换前音阶
     * @param to 转调后音阶
     */
    fun transposeKey(from: Int?, to: Int?): Int
    /**
     * 获取弹奏乐器为C调时，应变换的调号
     * @param fifths
     * @return
     */
    fun setTransposingInstrumentFifths(fifths: Int): Int
    val origFifths: Int

    var cursorMeasureIdx: Int

    // LoopMode Draw Frame
    fun startLoopMode(loop: Boolean)         // 全局开关:enter/exit loop mode
    /**
     * The offset defaults to null rather than 0.0, so an implementation can tell an omitted offset
     * from an explicit zero.
     */
    fun showLoopA(mm: Int, col: Int, offset: Double? = null)
    fun showLoopB(mm: Int, col: Int, offset: Double? = null)
    fun setLoopParam(style: LoopStyle, aMm: Int, bMm: Int, sMm: Double? = null)
    fun cleanLoop()

    fun clearDrawingData()

    fun dumpDrawGroups()
    fun cleanXmlScore()

    fun showDrawingData(show: Boolean)

    // API
    fun turnToPage(pageIdx: Int)
    /**
     * The parameter is nullable, so the signature allows passing null.
     */
    fun setScoreViewCallback(callback: IScoreViewStateCallback?)

    fun showTracks(ids: List<Int>)
    fun setXmlScore(data: MusScoreData, scoreTitle: String? = null)
    /**
     * Typed as Any, so callers must cast it to whatever concrete view type they expect.
     */
    val contentView: Any

    // Toggles
    fun showAllTracks()
    fun showAutoTech(toShow: Boolean)

    var isCursorHide: Boolean
    var cursorTraceMode: CursorTraceMode
    var cursorColor: Int
    var cursorWidth: Double
    var cursorMargin: Double
    var isCursorAnimated: Boolean
    var onelineCursorPos: Int?  // 单行指示光标位置
    fun setNotesStyle(resIds: List<String>, color: Int?, isWithPitch: Boolean = true)
    fun setTrackStyle(trackIds: List<Int>, color: Int?)
    fun setNoteStyle(resId: String, color: Int?)
    fun setRestNoteColor(color: Int?)
    var blackKeyColor: Int?
    fun getElemInfo(resId: String): ElemInfo?

    fun addAdditionNote(mm: Int, col: Int, step: Int, alter: Double)
    /**
     * This overload differs from the one above by its leading String parameter, so the type of the
     * first argument picks which one is called.
     */
    fun addAdditionNote(extractor: String, mm: Int, col: Int, alter: Double)
    fun addStuckedChords(chords: String)
    fun removeAdditionNote(mm: Int)
    /**
     * Overloaded on the parameter type: an Int argument resolves to the form above and a String
     * argument to this one.
     */
    fun removeAdditionNote(groupId: String)
    fun removeAdditionNotes(mmList: List<Int>)
    fun removeAllAdditionNotes()
    fun resetAllNotesStyle() /* 清除当前所有已染色的Notes */
    fun resetNotesStyle(mmIds: List<Int>)
    fun setTieEndColor(color: Int?)
    var bgColor: Int
    var fgColor: Int
    fun getElemColor(resId: String): Int?
    val measureCount: Int

    /**
     * Reports the export outcome only as a Boolean, so callers get no detail about why an export
     * did not succeed.
     */
    fun exportPdf(path: String): Boolean
    fun setMidiData(midiData: MusMidiData)
    // 手工绘制内容
    var drawingData: String
    var drawingTool: DrawingTool
    /**
     * One call both starts and stops drawing, depending on the flag passed.
     */
    fun startDrawing(start: Boolean)
    fun undoDrawing()
    fun redoDrawing()
    var drawingColor: Int
    var drawingLineW: Double

    /**
     * These getters have no backing field, so each read calls BleScanner again instead of
     * returning a stored value; implementers inherit them unless they override.
     */
    val build: Int get() = BleScanner.buildNumber()
    val version: String get() = BleScanner.versionName()

    fun showMessies(s: String)
    var enablePreviewRepeat: Boolean

    var previewRepeatColor: Int?
    var staffBgColor: Int?
    fun setCursorType(ct: CursorType, value: Int? = null)
    var jianpuSingMode: JianpuSingMode
    /**
     * CursorProp is a data class made of vars, so equals, hashCode and copy cover all thirteen of
     * its fields; several of the same settings are also exposed as separate properties here, and
     * nothing in this interface ties the two together.
     */
    var cursorProp: CursorProp
    var showWholeLineCursor: Boolean
    var onelineLeftMargin: Int?
    var onelineScrollMode: OnelineScrollMode

    var onePageScrollMode: OnePageScrollMode

    val scoreData: MusScoreData?

    fun getAdditionNotes(name: String): Int

    /**
     * A block form of the hold appears next to the separate begin and end calls; the interface
     * itself does not enforce that begin and end are paired.
     */
    fun holdRefresh(block: () -> Unit)
    fun beginHoldRefresh()
    fun endHoldRefresh()
    fun setNoteResults(results: String)
    fun cleanHighlight()

    enum class ScoreMode {
        Stave,
        JianPu,
        JianPuFixDo,
    }

    /**
     * Each constant's own comment gives the display it selects.
     */
    enum class JianpuSingMode {
        Normal,     // 不用于演唱时
        SingScore,  // 显示演唱谱
        SingSong,   // 更多的歌词展开
    }

    // RepeatBarline: 虚线之间为重复区间
    // TopArrow:         _↑_ 起点: ↓, 终点: ↑
    // MidArrow:         ←_→ 起点: →, 终点: ←
    enum class LoopStyle {
        RepeatBarline,
        TopArrow,
        MidArrow,
    }

    data class KeyInfo(val key: Int, val name: String)

    /**
     * An implementer must provide every method except didTouchButton, which has an empty default
     * body.
     */
    interface IScoreViewStateCallback {
        fun didChangeZoom(scaleValue: Double)

        /**
         * Cursor Changed Callback
         * @param idx Measure Index 0-based
         * @param line Line Current Line Index
         */
        fun didChangeCursor(idx: Int?, line: Int?)

        /**
         * Redo Undo api callback
         *
         * @param canUndo
         * @param canRedo
         * @param canClear
         */
        fun didChangeDrawingState(canUndo: Boolean, canRedo: Boolean, canClear: Boolean)

        /**
         * The default body does nothing, so a callback that ignores button touches need not
         * override it.
         */
        fun didTouchButton(buttonName: String, id: Int) {}

        /**
         * Each of the four indices is nullable, so one end of the loop can be reported without the
         * other.
         */
        fun didChangeLoopAB(aLineIndex: Int?, aColIndex: Int?, bLineIndex: Int?, bColIndex: Int?)
    }
}
