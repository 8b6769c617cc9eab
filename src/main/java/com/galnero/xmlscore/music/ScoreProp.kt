/*
 * Holds the display options and layout state for rendering one score, and keeps an index from
 * string keywords to the draw items registered under them. When the object is built, the init
 * block derives one MeasureInfo per measure of the first part, including its width, key, tick
 * count and multi-measure-rest spacing. Drawing code registers items through addToGroup. The
 * keyword methods then find items by key and change their visibility, color, position or text
 * scale, or detach them. Every such change records the affected line in _dirtyLines as
 * pageNum*10000+lineNum.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItem
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScorePage
import com.galnero.xmlscore.midi.MusMidiData
import com.galnero.xmlscore.model.BarlineType
import com.galnero.xmlscore.model.DrawSetings
import com.galnero.xmlscore.model.MusLineStaff
import com.galnero.xmlscore.model.MusScoreData
import com.galnero.xmlscore.view.IScoreView
import app.logging.Logger

data class ScoreProp(
    var score: MusScoreData,
    var lineH: Double
) {
    var scoreMode = IScoreView.ScoreMode.Stave
    var jianpuSingMode = IScoreView.JianpuSingMode.Normal
    var jianpu : Boolean = false
    var isShowSingRhythm: Boolean = false
    var uniformOneLine: Boolean = false
    var zoom : Double = 1.0
    var scaleLineH: Double = 1.0
    var normalLineH: Double = 10.0
    var titleTopMargin : Int = 0
    var isShowMeasureNum: Boolean = true
    var isShowHarmony: Boolean = true
    var scoreSettings = ScoreSettings()
    var drawItemKeywords = mutableMapOf<String, MutableSet<DrawItem>>()
    var drawItemNum = 0
    var instrumentFifths : Int = 0
    /**
     * This is read from score once, at construction, so assigning a new score later leaves it
     * unchanged.
     */
    var transposeToFifths: Int = score.fifths
    var barLineHided : Boolean = false

    var hasHarmony : Boolean = false

    /**
     * showTrackIndexes only draw indexes in showTrackIndexes
     */
    var showTrackIndexes : List<Int>? = null

    var previewRepeatColor: Int? = null
    var restNoteColor: Int? = null
    var staffBgColor: Int? = null
    var tieEndColor: Int? = null

    var animatedNotes: List<String>? = null

    var drawSettings: DrawSetings? = null
    var midiData: MusMidiData? = null

    /**
     * Both lists are assigned only in init, and measureInfos starts out as the same list as
     * measureInfosAll.
     */
    var measureInfosAll: List<MeasureInfo>
    var measureInfos: List<MeasureInfo>
    var oneLine: Boolean = false

    var continues : ScoreContinuePairs? = null

    private val localStrings = mapOf(
        "en" to mapOf(
            "欢乐颂" to "Ode to Joy",
            "婚礼进行曲" to "Wedding March",
            "聆听示范" to "Listen",
            "玛丽有只小羊羔" to "Mary Had a Little Lamb",
            "准备演奏" to "",
            "《欢乐颂》" to "Ode to Joy",
            "《命运》" to "Destiny",
            "C位置" to "C Position",
            "F位置" to "F Position",
            "G位置" to "G Position",
            "乐句1" to "Phrase 1",
            "乐句2" to "Phrase 2",
            "乐句3" to "Phrase 3",
            "乐句4" to "Phrase 4",
            "乐句5" to "Phrase 5",
            "乐句6" to "Phrase 6",
        ),
        "ja" to mapOf(
            "婚礼进行曲" to "結婚行進曲",
            "聆听示范" to "模範朗読を聴取する",
            "玛丽有只小羊羔" to "メリーさんのひつじ",
            "准备演奏" to "演奏準備",
            "C位置" to "C位置です",
            "F位置" to "F位置です",
            "G位置" to "G位置です",
            "乐句1" to "楽句1",
            "乐句2" to "楽句2",
            "乐句3" to "楽句3",
            "乐句4" to "楽句4",
            "乐句5" to "楽句5",
            "乐句6" to "楽句6",
        )
    )

    var curLang : String? = null
    /**
     * Returns the input unchanged when curLang is null, has no table, or its table lacks the key;
     * for example, "《欢乐颂》" with curLang "ja" stays as is.
     */
    fun getLocalText(text: String) = localStrings[curLang]?.get(text) ?: text

    var _dirtyLines = mutableSetOf<Int>()
    /**
     * Copies the group's page and line onto the item after adding it, so a later addDirtyLine can
     * find it. drawItemNum counts every call, even when the same item is re-added, while the
     * keyword sets hold each item at most once.
     */
    fun addToGroup(item: DrawItem, toGroup: DrawGroup, keywords: List<String>? = null, zIndex: Int? = null) {
        toGroup.add(item, zIndex)
        item.pageNum = toGroup.pageNum
        item.lineNum = toGroup.lineNum
        drawItemNum ++

        keywords?.forEach {
            if (!drawItemKeywords.containsKey(it))
                drawItemKeywords[it] = mutableSetOf()

            drawItemKeywords[it]?.add(item)
        }
    }

    fun addDirtyLine(item: DrawItem) {
        // Items not yet placed on a page or line are skipped.
        if (item.pageNum < 0 || item.lineNum < 0) return
        _dirtyLines.add(item.pageNum*10000+item.lineNum)
    }

    fun addDirtyLine(page: DrawScorePage, pageNum: Int) {
        // Marks every line of the page, using pageNum rather than anything stored on the page.
        for (i in page.drawLines.indices) _dirtyLines.add(pageNum*10000+i)
    }

    /**
     * Only forgets the index and resets the counter; items stay attached to their groups and no
     * lines are marked dirty.
     */
    fun clearAllItem() {
        drawItemKeywords.clear()
        drawItemNum = 0
    }

    /**
     * An item also filed under other keywords stays in those sets after it is detached here.
     */
    fun clearItem(id: String) {
        drawItemKeywords[id]?.forEach {
            it.removeFromParent()
            addDirtyLine(it)
        }
        drawItemKeywords.remove(id)
    }

    /**
     * remove all DrawItems whose keyword starts with prefix and/or ends with suffix
     */
    fun clearItemPrefix(prefix: String?, suffix: String? = null) {
        // filter builds a new map, so removing keys from drawItemKeywords inside this loop does
        // not disturb the iteration.
        filterItems(prefix, suffix).forEach { keyVal ->
            keyVal.value.forEach {
                it.removeFromParent()
                addDirtyLine(it)
            }
            drawItemKeywords.remove(keyVal.key)
        }
    }

    /**
     * With both prefix and suffix null nothing matches, so clearItemPrefix(null) removes nothing.
     */
    fun filterItems(prefix: String?, suffix: String? = null): Map<String, MutableSet<DrawItem>> {
        return drawItemKeywords.filter {
            if (prefix != null && suffix != null) {
                it.key.startsWith(prefix) && it.key.endsWith(suffix)
            } else if (prefix != null) {
                it.key.startsWith(prefix)
            } else if (suffix != null) {
                it.key.endsWith(suffix)
            } else
                false
        }
    }

    fun isHidden(lineStaff: MusLineStaff, track: Int): Boolean {
        // The track filter wins over everything else, and in oneLine mode the line staff's own
        // hidden flag is ignored.
        if (showTrackIndexes != null && !showTrackIndexes!!.contains(track))
            return true
        return (if (oneLine) false else lineStaff.isHidden)
    }

    // set item pos by offset
    fun setItemPos(id: String, offset_x: Double, offset_y: Double) {
        (drawItemKeywords[id]?.first() as? DrawGroup)?.apply {
            this.offsetX = offset_x
            this.offsetY = offset_y
            addDirtyLine(this)
        }
    }

    // set item visibility
    fun setItemVisible(id: String, visible: Boolean) {
        drawItemKeywords[id]?.forEach {
            it.visible = visible
            addDirtyLine(it)
        }
    }

    // set item color
    fun setItemsColor(id: String, color: Int?) {
        drawItemKeywords[id]?.forEach {
            // A null color restores each item's originColor.
            it.color = if (color != null) color else it.originColor
            addDirtyLine(it)
        }
    }
    // set all item with keyword startwith prefix
    fun setItemsColorPrefix(prefix: String, color: Int?) {
        // Matches on prefix only; unlike clearItemPrefix, it has no suffix option.
        drawItemKeywords.filter { it.key.startsWith(prefix) }.forEach { it.value.forEach {
            it.color = if (color != null) color else it.originColor
            addDirtyLine(it)
        } }
    }

    var jpFifthsPos = Pair(0.0, 0.0)
    fun setJianpuFifthsPos(jpScore: MusScoreData, useLinePos: Boolean) {
        // These defaults survive when no part's first measure has a metronome direction at tick 0.
        var x = -2 * lineH
        var y = -5 * lineH
        // Each time entry adds 3*lineH per element of times when present, otherwise 2.8*lineH for
        // beats above 9 or 2*lineH; with lineH 10, a single entry with beats 4 and no times gives
        // 20.
        val jpTimesWidth = jpScore.jpTimes.fold(0.0) { acc, f -> acc + if (f.times != null) f.times!!.size * 3 * lineH else (if (f.beats > 9) 2.8 else 2.0) * lineH }
        for (part in jpScore.parts) {
            // Parts without measures, or whose first measure has null dirs, are skipped, but
            // title.metronomes is overwritten even by an empty list.
            val m = part.measures.firstOrNull() ?: continue
            val metronomeList = m.dirs?.filter { it.isMetronome && it.tick==0 } ?: continue
            jpScore.title.metronomes = metronomeList
            if (metronomeList.isNotEmpty()) {
                x = 2.0 * lineH
                val lx = metronomeList.minBy { it.param.x }.param.x
                val ty = metronomeList.minBy { it.param.y }.param.y
                // With lineH 10, jpTimesWidth 20 and lx 90, x = 90-60-20 = 10; with lx 120 it
                // would be 40, clamped to 20. y scales the parameter by lineH/10.
                if (useLinePos || lx > 6 * lineH) {
                    x = lx - 6*lineH - jpTimesWidth
                    // max is 2*lineH
                    if (x > 2*lineH) x = 2*lineH
                    y = ty*lineH/10
                    Logger.getInstance().i("xmlscore", "set metronome jpFifthsPos $x $y")
                } else {
                    // Here x stays at 2*lineH and the position is raised 3.5 line heights above
                    // the metronome.
                    y = ty*lineH/10 - 3.5*lineH
                }
                // Only the first part with a tick-0 metronome decides the position.
                break
            }
        }
        jpFifthsPos = Pair(x, y)
    }

    // set text scale of the first item with keyword
    fun setTextItemScale(id: String, text_scale: Double) {
        (drawItemKeywords[id]?.first() as? DrawItemText)?.apply {
            this.textScale = text_scale
            addDirtyLine(this)
        }
    }

    init {
        val mPart = score.parts.firstOrNull()
        if (mPart != null && mPart.measures.isNotEmpty()) {
            // True only when every measure of the first part has a non-null right barline that is
            // not Regular.
            barLineHided = mPart.measures.firstOrNull{it.rbar==null || it.rbar?.barType == BarlineType.Regular} == null
            if (!hasHarmony) hasHarmony = mPart.measures.firstOrNull{it.harmonys != null} != null
            val maxCount = mPart.measures.size
            var mWork = 0.0
            var lastCol = 0
            var rest = 0

            var fifths = 0
            // measInfo and colTicks are looked up by measure index, and measures beyond measInfo
            // get empty lists.
            measureInfosAll = (0 until maxCount).map { mi ->
                val measSizes = if (mi < score.measInfo.size) score.measInfo[mi] else emptyList()
                val fps = if (mi < score.measInfo.size) score.colTicks[mi] else emptyList()
                val m = mPart.measures[mi]

                if (m.mrest != null) {
                    // The multi-rest width minus the first entry of measSizes is shared equally;
                    // with w 300, a first size of 60 and mrest 4, each rest measure gets 60.
                    mWork = (m.w - (measSizes.firstOrNull() ?: 0.0)) / m.mrest!! // 多个空小节
                    rest = m.mrest!!
                    lastCol = mi
                }
                // The key carries forward from the last measure that declared one.
                m.fifths?.apply { fifths = this.fifths }
                // Measures without ticks default to 1920.
                MeasureInfo(mi, m.ticks?:1920, measSizes, fps).also {
                    // Zero-width measures after a multi-rest reuse its per-measure width; the
                    // rest's own measure has mi == lastCol and so gets no offset.
                    if (m.w == 0.0 || m.mrest != null) {
                        if (mi > lastCol)
                            it.mrestOffsetX = mWork * (mi - lastCol - rest)
                        it.mrestW = mWork
                    }
                    it.w = m.w
                    it.keyw = m.keyw
                    it.fifths = fifths
                }

            }
            // Flags the first measure of each layout line.
            score.lines.forEach { line ->
                measureInfosAll[line.m1].lineBeginMeasure = true
            }
        } else
            measureInfosAll = emptyList()
        measureInfos = measureInfosAll
    }
}
