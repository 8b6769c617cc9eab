/*
 * Holds the vertical layout of one staff group, deserialized from clef, detail and spacing data.
 * It derives sorted clefs and per-staff line counts, and reports whether every staff is hidden.
 * calcHeight adds each later staff's distance plus a four-gap staff onto the first visible staff's
 * height.
 */
package com.galnero.xmlscore.model

import com.galnero.xmlscore.music.ClefType
import kotlinx.serialization.Serializable

/**
 * 每个track占用着一个staff组，每个staff组包括一个、两个、三个五线谱模块（大谱表鼓谱等）
 * 此类定义着每个staff组的位置信息，height为staff组所占高度（不包括下加线），staves为staff数量，distances为每个staff间的位置信息
 */
@Serializable
data class MusLineStaff(
    val parti: Int = 0, // 所属 part index
    private val y: Double = 0.0,//上加线位置
    var height: Double = 0.0,//上、下加线间
    var staves: Int = 1,//staff数量（大部分为1个，大谱表为2个，鼓谱为3个）
    var fifths: Int = 0,
    var distances: MutableList<Double> = mutableListOf(),//staff线位置，两条线为distances[0]，distances[0]+distances[1]，依次类推
    private val clef: Map<String, String> = emptyMap(),
    val name: String? = null,
    var time: MusTime? = null,
    val imgs: List<StaffImg?>? = null,
    var details: Map<String, StaffDetails>? = null
) {
    /**
     * Keys are staff numbers as strings, so a non-numeric key throws.
     */
    var musClefs = clef.entries.map { MusCLef(it.key.toInt(), ClefType.clef(it.value), 0.0) }.sortedBy { it.staff }

    var margins: MutableList<MusMeasure.Margin>? = null

    val staffLines = details?.mapKeys { it.key.toInt() }?.mapValues { it.value.lines ?: 5 }

    /**
     * Turns a zero staff count into one so staff loops cover at least one staff.
     */
    init { if (staves == 0) staves = 1 }

    var trackId = 0

    fun calcHeight(app: Double, show: Boolean): Double {
        var h = 4 * app
        if (staves > 1) {
            // 从第一个未隐藏的staff开始计算；全部隐藏时从第一个开始
            var start = 1
            (1..staves).firstOrNull { details?.get("$it")?.hide != true }?.let { first ->
                start = first
                val lines = details?.get("$first")?.lines ?: 5
                // With app 2 and 7 lines, h becomes 12 instead of 8.
                h = if (lines < 6) h else (lines - 1) * app
            }
            for (i in start until staves) {
                // distances is indexed up to staves - 1; hidden staves count only when show is
                // true.
                if (show || details?.get("${i + 1}")?.hide != true) h += distances[i] + 4 * app
            }
        }
        return h
    }

    val isHidden: Boolean get() {
        details?.let {
            for (i in 1..staves) {
                // A staff without a details entry makes the whole group visible; otherwise any
                // staff not explicitly hidden counts as visible.
                val d = it["$i"] ?: return false
                if (d.hide != true) return false
            }
            return true
        }
        return false
    }

    /**
     * 相对track的偏移
     */
    var staffY = 0.0
}
