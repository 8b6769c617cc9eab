/*
 * MusMeasure holds one deserialized measure and normalizes its notes when it is built. It
 * recomputes note durations from type, dots and tuplets when the first note has zero ticks. It
 * also derives the measure length, marks the leading grace notes as trailing, and detects beams
 * that cross staves. getMargin then folds directions, endings, harmonies, rests, note elements,
 * pairs, stems, articulations and lyrics into per-staff top and bottom margins, and caches the
 * list in margins.
 */
package com.galnero.xmlscore.model

import app.logging.Logger
import com.galnero.xmlscore.music.ClefType
import kotlinx.serialization.Serializable

@Serializable
data class MusMeasure(
        private val num: String = "0",
        var w: Double = 0.0,            // width
        var ticks: Int? = null,
        val staves: Int = 0,
        var notes: List<MeasureNote> = listOf(),
        var keyw: Double? = null,
        var ends: MeasureEnd? = null,
        val time: MusTime? = null,
        val fifths: MeasureFifths? = null,
        private val clefs: List<MeasureClef>? = null,
        val lbar: MeasureBar? = null,
        val rbar: MeasureBar? = null,
        val harmonys: List<MeasureHarmony>? = null,
        val pdirs: List<MeasurePDir>? = null,
        val dirs: List<MeasureDir>? = null,
        val mrest: Int? = null,
        val hidekeys: Boolean? = null,
        val newline: Boolean? = null,
        val color: ULong? = null
) {
    var lyricSentenceEnd: Boolean = false
    var hide: Boolean = false
    /**
     * origW copies w only at construction, so later assignments to w leave it unchanged; noteRight
     * below is seeded the same way.
     */
    val origW: Double = w
    var stopEnds: MeasureEnd? = null
    /**
     * mm is null whenever num does not parse as an integer.
     */
    val mm: Int? = num.toIntOrNull()    //小节号
    var showNum: Int? = null    //整体显示的item序号
    val musClefs: List<MusCLef>? = clefs?.map { measureClef ->
        MusCLef(measureClef.staff, ClefType.clef(measureClef.clef), measureClef.x)
    }
    /**
     * beginClef is true when any clef has x below 1.0, and null when clefs is null.
     */
    val beginClef: Boolean? = clefs?.any { it.x < 1.0 } //是否从头部开始重新定义表达谱号

    var curFifths: Int = 0
    var normalBeats: Int = 0
    var curBeats: Int = 0
    var curBeatu: Int = 0

    var noteLeft: Double = 0.0
    var noteRight: Double = w
    var hasShiftBeam: Boolean = false

    init {
        var tupletNum = 0
        val firstDuration = notes.firstOrNull()
        // Durations are rebuilt only when the first note has zero ticks, and then every note's
        // ticks are overwritten.
        if (firstDuration?.ticks == 0) {
            for (i in notes.indices) {
                val note = notes[i]
                // The whole-note base is 1920, so type 8 gives 240, one dot makes it 360 and two
                // dots make it 420.
                val base = 1920.0 / note.type
                val times = when (note.dots) {
                    1 -> 1.5
                    2 -> 1.75
                    else -> 1.0
                }
                note.ticks = (base * times).toInt()

                val elems = note.elems
                val elem = elems?.lastOrNull()
                val forTuplet = elem?.pairs?.lastOrNull()
                // A tuplet pair on the last pair of the last element sets how many notes, this one
                // included, get the 2/3 scaling; value 3 turns three eighths of 240 into 160 each.
                if (elems != null && elem != null && forTuplet?.pairType == PairType.tuplet) {
                    tupletNum = forTuplet.value ?: 0
                }

                if (tupletNum > 0) {
                    // Integer arithmetic truncates, so a dotted eighth of 360 becomes exactly 240.
                    note.ticks = note.ticks * 2 / 3
                    tupletNum--
                }
            }
        }

        // The measure length comes from the first note's tick plus its ticks, and stays null when
        // notes is empty.
        if (ticks == null) {
            val note = notes.firstOrNull()
            ticks = note?.let { it.tick + it.ticks }
        }

        // Only the leading run of grace notes is flagged after; the loop stops at the first note
        // without grace.
        if (notes.firstOrNull()?.grace != null) {//grace全部放到后面
            for (note in notes) {
                if (note.grace != null) {
                    note.grace!!.after = true
                } else {
                    break
                }
            }
        }

        // 判断跨谱表的连杠使用悬臂方式
        //todo 其他跨声部的数据呢？
        var i = 0
        // i is the current note's 1-based position, so notes[i] is the following note, and the
        // inner range runs from there to the beam's n2 inclusive. The first staff change found
        // sets hasShiftBeam and ends both loops.
        for (note in notes) {
            i++
            val beam = note.beams?.lastOrNull() ?: continue
            val n2 = beam.n2 ?: continue
            if (i <= n2) for (i2 in i..n2) {
                if (notes[i2].staff != note.staff) {
                    hasShiftBeam = true
                    break
                }
            }
            if (hasShiftBeam) break
        }
    }

    /**
     * Ticks per beat use 480 per quarter, so a beat unit of 2 gives 960, 8 gives 240, and anything
     * else gives 480.
     */
    val beatTicks: Int get() {
        return when (curBeatu) {
            2 -> 4 * 240
            8 -> 240
            else -> 2 * 240
        }
    }

    /**
     * When fifth is 3 and fifth2 is 1 the result is -3; when fifth is -2 and fifth2 is 0 it is -2;
     * in every other case it is 0.
     */
    fun cancel(fifth: Int, fifth2: Int): Int {
        return if (fifth2 < fifth && fifth > 0) {
            -fifth
        } else if (fifth2 > fifth && fifth < 0) {
            fifth
        } else {
            0
        }
    }

    @Serializable
    data class Margin(var top: Double = 25.0, var bottom: Double = 20.0)

    var margins: List<Margin>? = null

    // 计算各谱表上下边距，并缓存结果
    fun getMargin(unit: Double): List<Margin> {
        // The first computed list is returned for every later call, even if unit differs.
        margins?.let { return it }

        val dirH = 2.8 * unit
        val compH = 1.0 * unit
        val artH = 1.5 * unit
        val lyricH = 2.0 * unit

        // Staff numbers are 1-based, so staff s maps to list[s - 1]; the margins start at 2.5 and
        // 2 units and below only grow through max.
        val list = ArrayList<Margin>(staves)
        for (i in 0 until staves) {
            list += Margin(2.5 * unit, 2 * unit)
        }

        dirs?.forEach {
            var dh = it.param.y
            if (dh > 0) {
                // A positive y grows by 3 units per newline in the text; with y 10, two newlines
                // and unit 10 it becomes 70.
                dh += it.text?.count { it == '\n' }?.let { it * 3 * unit } ?: 0.0
            }
            val margin = list[it.staff - 1]
            margin.top = Math.max(margin.top, dirH - dh)
            margin.bottom = Math.max(margin.bottom, dirH + dh - 4 * unit)
        }
        pdirs?.forEach {
            val margin = list[it.staff - 1]
            margin.top = Math.max(margin.top, Math.max(dirH - it.y1, dirH - it.y2))
            margin.bottom = Math.max(margin.bottom, Math.max(dirH + it.y1 - 4 * unit, dirH + it.y2 - 4 * unit))
        }
        // Endings and harmonies raise only the first staff's top, and the harmony y is scaled by
        // unit, unlike the direction y.
        ends?.run {
            val margin = list[0]
            margin.top = Math.max(margin.top, dirH - y)
        }
        harmonys?.forEach {
            val margin = list[0]
            margin.top = Math.max(margin.top, dirH - it.y * unit)
        }

        notes.forEach {
            val rest = it.rest
            if (rest != null && rest.line != 0 && it.staff <= list.size) {
                val h = (4 - rest.line) * 0.5 * unit
                val margin = list[it.staff - 1]
                margin.top = Math.max(margin.top, compH - h)
                margin.bottom = Math.max(margin.bottom, compH + h - 4 * unit)
            }

            val elems = it.elems
            if (elems == null) {
                return@forEach
            }
            val noteStaff = it.staff
            elems.forEach {
                var staff = it.staff ?: noteStaff
                val h = (4 - it.line) * .5 * unit
                // An element staff beyond the staff count is logged and skipped; otherwise staff
                // becomes a 0-based index.
                if (staff > list.size) {
                    Logger.get().e("xmlscore.measure", "measure $num note staff $staff is more than $staves")
                    return@forEach
                } else {
                    staff--
                }
                val margin = list[staff]
                margin.top = Math.max(margin.top, compH - h)
                margin.bottom = Math.max(margin.bottom, compH + h - 4 * unit)
                it.pairs?.forEach {
                    val ctop = it.top
                    val cbot = it.bottom
                    val ch1: Double
                    val ch2: Double
                    // Explicit top and bottom values are used directly, while this branch and the
                    // next use the fixed numbers 40 and 5.0 rather than unit.
                    if (ctop != null && cbot != null) {
                        ch1 = ctop
                        ch2 = -cbot - 4 * 10
                    } else {
                        // Upward pairs measure from the first element's line instead of this
                        // element's height.
                        val dh = if (it.up) (4 - elems.first().line) * 5.0 else h
                        val h1 = dh + it.y1
                        val h2 = dh + it.y2
                        ch1 = Math.max(-h1, -h2)
                        ch2 = Math.max(h1, h2) - 40
                    }
                    val margin = list[staff]
                    margin.top = Math.max(margin.top, ch1)
                    margin.bottom = Math.max(margin.bottom, ch2)
                }
            }

            val head = (4 - elems[0].line) * .5 * unit
            it.stem?.apply {
                // The stem end is the given y or 3 units from the head, and shorter note types
                // extend it by 4, 2 or 0.5 units.
                val me = if (y != null) head + y!! else head + (if (stemType == StemType.up) -3 * unit else 3 * unit)
                val tail = if (it.type > 64) {
                    4 * unit
                } else if (it.type > 32) {
                    2 * unit
                } else {
                    unit * 0.5
                }
                if (it.staff > list.size) {
                    Logger.get().e("xmlscore.measure", "measure $num note staff ${it.staff} is more than $staves")
                    // This return leaves the notes.forEach lambda, so an out-of-range staff here
                    // also skips that note's articulations and lyrics.
                    return@forEach
                }
                val margin = list[it.staff - 1]
                margin.top = Math.max(margin.top, -me + tail)
                margin.bottom = Math.max(margin.bottom, me - 4 * unit + tail)
            }
            it.arts?.forEach { art ->
                val me = art.y + head
                // Articulations and lyrics skip out-of-range staves silently through getOrNull.
                val margin = list.getOrNull(it.staff - 1) ?: return@forEach
                margin.top = Math.max(margin.top, artH - me)
                margin.bottom = Math.max(margin.bottom, me + artH * 0.5 - 4 * unit)
            }
            it.lyrics?.forEach { lyric ->
                val h = lyric.param.y * unit
                val margin = list.getOrNull(it.staff - 1) ?: return@forEach
                margin.top = Math.max(margin.top, lyricH - h)
                margin.bottom = Math.max(margin.bottom, h + lyricH - 4 * unit)
            }
        }
        // Storing the list makes the result a cache, and callers share and can mutate the same
        // Margin objects.
        margins = list
        return list
    }
}
