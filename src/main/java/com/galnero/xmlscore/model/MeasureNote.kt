/*
 * Models one note of a measure for kotlinx serialization and derives its layout data from the
 * constructor fields. Property initializers run first: origX, id, tails from the duration type and
 * noteTie from the tie markers in elems. The init block then walks each slur or tied pair in elems
 * and writes the curve's vertical extent into that pair's top and bottom. calcSlur builds the
 * cubic Bezier endpoints and control offsets, and slurRange finds its extremes with curveY.
 * Because the pair objects are changed in place, the caller's elems list sees the new top and
 * bottom values.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable
import kotlin.math.atan
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** 小节中的单个音符。所有字段均有缺省值，反序列化时可缺失。 */
@Serializable
data class MeasureNote(
    var x: Double = 0.0,
    val tick: Int = 0,
    val type: Int = 4,
    val v: Int? = null,
    var ticks: Int = 0,
    var staff: Int = 1,
    val staffJp: Int? = null,
    val dots: Int = 0,
    val cue: Boolean = false,
    val inbeam: Boolean = false,
    val hide: Boolean = false,
    val hand: Int? = null,
    val col: Int? = null,
    val colx: Double? = null,
    val beams: List<NoteBeam>? = null,
    val rest: NoteRest? = null,
    val elems: List<NoteElem>? = null,
    val grace: NoteGrace? = null,
    val stem: NoteStem? = null,
    val color: ULong? = null,
    val lyrics: List<NoteLyric>? = null,
    var arts: List<NoteArt>? = null,
    val slur: String? = null
) {
    // x 的初始值备份
    val origX: Double = x

    var id: String = ""

    // 由时值类型得到的符尾数
    val tails: Int = when (type) {
        // Each halving of the duration adds one tail, so type 16 gives 2; quarter, half and any
        // other value give 0.
        8 -> 1
        16 -> 2
        32 -> 3
        64 -> 4
        128 -> 5
        256 -> 6
        512 -> 7
        1024 -> 8
        else -> 0
    }

    // 连音线状态：有 tied 类型的 pair 为起点，有 tied 元素为终点
    val noteTie: String? = if (elems == null) null else {
        // A pair of type tied starts a tie, and any non-null tied field ends one.
        val hasBegin = elems.any { it.pairs?.any { p -> p.pairType == PairType.tied } == true }
        val hasEnd = elems.any { it.tied != null }
        when {
            // The note closes one tie and also opens the next.
            hasBegin && hasEnd -> "endBegin"
            hasBegin -> "begin"
            hasEnd -> "end"
            else -> null
        }
    }

    /** 简谱线位（无音高时为 -2） */
    val noteJianpuLine: Int
        get() = if (v == null) -2 else 4 - v * 2 * 7

    /**
     * 为每个 slur / tied 类型的 pair 计算曲线的纵向范围，写入 pair.top / pair.bottom。
     */
    init {
        // Runs after the property initializers above; only pairs reached through elems are
        // processed.
        for (elem in elems.orEmpty()) {
            elem.pairs?.forEach { calcSlur(it, elem) }
        }
    }

    private fun calcSlur(pair: NotePair, elem: NoteElem) {
        // Other pair types keep their top and bottom unchanged.
        if (pair.pairType != PairType.slur && pair.pairType != PairType.tied) return

        // 按音符线位的纵向偏移
        val ui = (4 - elem.line) * 10.0 / 2

        val t1 = pair.y1 + ui
        val t2 = pair.y2 + ui

        val b1: Double
        val b2: Double
        val ctrl1 = pair.bx1
        val ctrl2 = pair.by1
        val ctrl3 = pair.by2
        // Explicit control offsets are used only when bx1, by1 and by2 are all set; otherwise all
        // are computed.
        if (ctrl1 != null && ctrl2 != null && ctrl3 != null) {
            b1 = ctrl2; b2 = ctrl3
        } else {
            // 未给出控制点时按端点距离与角度自动计算
            val x1 = pair.x1 + 5
            val x2 = pair.x2 + 2
            val deltaX = x2 - x1
            val deltaY = t2 - t1
            val distance = sqrt(deltaY * deltaY + deltaX * deltaX)
            val angle = atan(deltaY / deltaX)
            // Longer curves get a smaller fraction as bulge: a distance of 200 gives 200/5 = 40.
            val softness = if (distance > 900) distance / 10
            else if (distance > 400) distance / 8 else if (distance > 100) distance / 5 else distance / 3
            val dvcc = if (distance > 100) 0.5 else 0.6
            // The up flag swaps which side of the chord the control offsets lean to.
            if (pair.up) { b1 = softness * sin(angle - dvcc); b2 = -softness * sin(angle + dvcc) }
            else { b1 = softness * sin(angle + dvcc); b2 = -softness * sin(angle - dvcc) }
        }
        // 在 -y 坐标下求范围：top 为最大值，bottom 为最小值
        val range = slurRange(-t1, -t2, -b1, -b2)
        pair.top = range.first
        pair.bottom = range.second

        // 再并入 cy1/cby1 与 cy2/cby2 所给曲线段的范围
        if (pair.cy1 != null && pair.cby1 != null) {
            val range2 = slurRange(-t1, -(pair.cy1 + ui), -b1, -pair.cby1)
            // The non-null assertions hold because top and bottom were just assigned above.
            pair.top = maxOf(pair.top!!, range2.first)
            pair.bottom = minOf(pair.bottom!!, range2.second)

            // The second extra segment is merged only when the first one is present.
            if (pair.cy2 != null && pair.cby2 != null) {
                val range3 = slurRange(-(ui + pair.cy2), -t2, -pair.cby2, -b2)
                pair.top = maxOf(pair.top!!, range3.first)
                pair.bottom = minOf(pair.bottom!!, range3.second)
            }
        }
    }

    /**
     * 三次贝塞尔曲线的纵向范围：取端点与导数根处的值，返回 (最大值, 最小值)。
     * d4、d6 为两个控制点相对起点、终点的偏移。
     */
    private fun slurRange(d0: Double, d2: Double, d4: Double, d6: Double): Pair<Double, Double> {
        val p1 = d0 + d4
        val p2 = d2 + d6
        // da, db and dc are the negated quadratic coefficients of the Bezier derivative, so they
        // share its roots.
        val da = d0 - 3 * p1 + 3 * p2 - d2
        val db = -2 * d0 + p1 * 4 - p2 * 2
        val dc = -d4
        val dde = db.pow(2) - 4 * da * dc
        // The endpoints seed the range, so a curve without interior extremes returns (max, min) of
        // d0 and d2.
        var tullness = min(d0, d2)
        var tallness = max(d0, d2)

        if (dde >= 0) {
            // With da zero the equation is linear. If db is also zero, the quotient is infinite or
            // NaN and fails the (0,1) test below.
            val t1 = if (da == 0.0) (-dc / db) else ((-db + sqrt(dde)) / (2 * da))
            val t2 = if (da != 0.0) ((-db - sqrt(dde)) / (2 * da)) else t1
            // Only roots strictly inside the curve can add an extreme. For example, d0=d2=0 and
            // d4=d6=-10 give a single root at 0.5, where the curve is at -7.5, so the result is
            // (0, -7.5).
            if (t1 > 0 && t1 < 1) {
                val d9 = curveY(d0, d4, d2, d6, t1)
                if (d9 > tallness) tallness = d9
                if (d9 < tullness) tullness = d9
            }
            if (t2 > 0 && t2 < 1) {
                val d9 = curveY(d0, d4, d2, d6, t2)
                if (d9 > tallness) tallness = d9
                if (d9 < tullness) tullness = d9
            }
        }
        return Pair(tallness, tullness)
    }

    /**
     * Standard cubic Bezier with control points d0+dp and d2+dq.
     */
    private fun curveY(d0: Double, dp: Double, d2: Double, dq: Double, t: Double): Double =
        (1 - t).pow(3) * d0 + (d0 + dp) * 3 * t * (1 - t).pow(2) + (d2 + dq) * 3 * t.pow(2) * (1 - t) + t.pow(3) * d2

}
