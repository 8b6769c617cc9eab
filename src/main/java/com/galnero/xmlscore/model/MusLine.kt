/*
 * MusLine is one laid-out line of a score, covering measures m1 until m2 with its staves.
 * setMargin is the entry point: it resets the margins, then scans the part of the first visible
 * staff for the top margin and the part of the last visible staff for the bottom margin. Both
 * scans go over the line's measure range, and each result is capped at 20 units. setMargin then
 * derives totalHeight and calls setMeasureNum, which picks the measures that show a number and
 * copies that choice to every part.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
data class MusLine(
    val top: Double = 0.0,
    var x: Double = 0.0,
    var y: Double = 0.0,
    var w: Double = 0.0,
    var h: Double = 0.0,
    val m1: Int = 0,
    val m2: Int = 0,
    var distance: Double = 0.0,
    var lineStaves: List<MusLineStaff> = listOf(),
) {
    var xUnit = 1.0
    var topMargin = 0.0
    var bottomMargin = 20.0
    /**
     * Only a starting value; setMargin replaces it with h plus both margins.
     */
    var totalHeight = h
    /**
     * Counted once when the object is built, so a later change to lineStaves does not update it.
     */
    val visibleStaves = lineStaves.count { !it.isHidden }

    private fun getTopMargin(parti: List<MusPart>, unit: Double, line: Boolean) {
        val ls = lineStaves.firstOrNull { ls -> !ls.isHidden } ?: return
        if (ls.parti >= parti.size) return
        // first staff of the part that is not hidden, 0 if all are hidden
        var visibleIndex = 0
        ls.details?.also { details ->
            for (index in 1..ls.staves) {
                if (details[index.toString()]?.hide != true) {
                    visibleIndex = index - 1
                    break
                }
            }
        }

        for (idx in m1 until m2) {
            val measure = parti[ls.parti].measures[idx]
            val s = measure.getMargin(unit)
            // If visibleIndex is past the end of the measure's margin list, the first entry is
            // used instead.
            var t = (if (visibleIndex < s.size) s[visibleIndex] else s.first()).top
            // For a staff group with several distances, the last staff's top is shifted up by the
            // group height less 4 units, and the larger of the two values is kept.
            if (ls.distances.size > 1) {
                val top = measure.getMargin(unit).last().top - ls.height + unit * 4
                if (top > t) t = top
            }

            topMargin = maxOf(topMargin, t)
        }

        // Example with unit 10: the first line with a top of 40 is raised to 80, while any other
        // line with a top of 250 is cut to 200.
        if (m1 == 0 && topMargin < unit * 6 && line) {
            topMargin = unit * 8
        } else if (topMargin > unit * 20) {
            topMargin = unit * 20
            println("line margin is too big, top $topMargin at measure: $m1")
        }
    }

    private fun getBottomMargin(parti: List<MusPart>, unit: Double) {
        val ls = lineStaves.lastOrNull { ls -> !ls.isHidden } ?: return
        // last staff of the part that is not hidden, the last staff if all are hidden
        var visibleIndex = ls.staves - 1
        ls.details?.also { details ->
            for (index in ls.staves downTo 1) {
                if (details[index.toString()]?.hide != true) {
                    visibleIndex = index - 1
                    break
                }
            }
        }

        for (idx in m1 until m2) {
            val measure = parti[ls.parti].measures[idx]
            val s = measure.getMargin(unit)
            var b = (if (visibleIndex < s.size) s[visibleIndex] else s.last()).bottom
            if (ls.distances.size > 1) {
                val bottom = measure.getMargin(unit).first().bottom - ls.height + unit * 4
                if (bottom > b) b = bottom
            }

            bottomMargin = maxOf(bottomMargin, b)
        }
        if (bottomMargin > unit * 20) {
            println("line margin is too big, bottom $bottomMargin at measure: $m1")
            bottomMargin = unit * 20
        }
    }

    fun setMargin(parts: List<MusPart>, unit: Double, line: Boolean) {
        topMargin = 0.0
        // Starts at one unit, replacing the 20.0 default.
        bottomMargin = 1.0 * unit
        getTopMargin(parts, unit, line)
        getBottomMargin(parts, unit)
        totalHeight = h + topMargin + bottomMargin
        setMeasureNum(parts)
    }

    fun setMeasureNum(parts: List<MusPart>) {
        val ls = lineStaves.firstOrNull { ls -> !ls.isHidden } ?: return
        if (ls.parti >= parts.size) return
        val part = parts[ls.parti]
        for (idx in m1 until m2) {
            val measure = part.measures[idx]
            measure.showNum = null
            // Example: with three or fewer parts, only the first measure of each line after the
            // opening one shows a number. With more parts, idx 4 and 9 show numbers 5 and 10
            // unless mm overrides them.
            if ((parts.size <= 3 && idx == m1 && idx > 0) || (parts.size > 3 && idx % 5 == 4)) {
                measure.showNum = measure.mm ?: idx + 1
                if (measure.mm == null && idx < m2 - 1) {
                    part.measures[idx + 1].showNum = part.measures[idx + 1].mm ?: idx+1
                }
            }
            // Parts with fewer measures are skipped, so a shorter part gets no number for this
            // index.
            for (p in parts) {
                if (idx < p.measures.size) {
                    p.measures[idx].showNum = measure.showNum
                }
            }
        }
    }
}
