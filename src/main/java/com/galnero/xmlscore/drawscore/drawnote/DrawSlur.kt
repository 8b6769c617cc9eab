/*
 * Draws slur and tie curves for a NotePair into a note group, in one of two styles chosen by
 * prop.jianpu. The jianpu style builds a flat-topped arc as a multi-segment path from a fixed left
 * edge, and can add an arrowhead at its end. The staff style builds one cubic curve between the
 * pair's endpoints. Its control points come from the pair when it supplies them, and otherwise
 * from the chord's length and angle. In both styles, tied pairs are added with the "tieEndId" tag.
 */
package com.galnero.xmlscore.drawscore.drawnote

import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemPath
import com.galnero.xmlscore.drawscore.DrawItemPaths
import com.galnero.xmlscore.drawscore.DrawScoreBase
import com.galnero.xmlscore.drawscore.PathItem
import com.galnero.xmlscore.model.NotePair
import com.galnero.xmlscore.model.PairType
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 绘制连音线: 多音符圆滑线
 */
fun DrawScoreBase.drawSlur(noteGroup: DrawGroup, slur: NotePair, flip: Boolean, y: Double) {
    if (prop.jianpu) drawSlurJianpu(noteGroup, slur, y) else drawSlurWuxianpu(noteGroup, slur, flip, y)
}

/**
 * 绘制多音符圆滑线
 */
fun DrawScoreBase.drawSlurJianpu(noteGroup: DrawGroup, slur: NotePair, y: Double) {
    // The arc starts a fixed 0.8 lineH from the group origin. Only the right end comes from the
    // pair: contx if set, otherwise x2 plus 1.5 lineH.
    val x1 = prop.lineH * 0.8
    var x2 = slur.contx ?: (slur.x2 + prop.lineH * 1.5)
    // Keeps the span at least 2 lineH so that both end bends and a flat middle still fit.
    if (x2 < x1 + prop.lineH * 2) x2 = x1 + prop.lineH * 2
    var bar = (x2 - x1) / 5
    // Snaps a fifth of the span to 2, 1.5 or 1 lineH, or raises it to 0.7 lineH; values from 0.7
    // to 1 lineH pass unchanged. Example with lineH 10: a span of 100 gives 20, which is not above
    // 20 but is above 15, so bar becomes 15.
    if (bar > prop.lineH * 2) bar = prop.lineH * 2
    else if (bar > prop.lineH * 1.5) bar = prop.lineH * 1.5
    else if (bar > prop.lineH * 1.0) bar = prop.lineH * 1.0
    else if (bar < prop.lineH * 0.7) bar = prop.lineH * 0.7

    // The flat segment stops at x2 - 2*wrap and the right bend lands at x2 - wrap, so the drawn
    // arc ends one wrap short of x2.
    val wrap = bar * 1.2f
    val bend = bar / 3f
    val msco = mutableListOf<PathItem>().apply {
        add(PathItem(PathItem.Type.M, listOf(x1, y)))
        add(PathItem(PathItem.Type.C, listOf(x1 + bend, y - bar, x1 + wrap, y - bar)))
        add(PathItem(PathItem.Type.L, listOf(x2 - wrap * 2, y - bar)))
        add(PathItem(PathItem.Type.C, listOf(x2 - wrap - bend, y - bar, x2 - wrap, y)))
        // The arrowhead is two strokes from the arc's end point: one straight up 0.4 lineH, one up
        // and to the left.
        if (slur.arrowEnd == true) {
            add(PathItem(PathItem.Type.M, listOf(x2 - wrap, y)))
            add(PathItem(PathItem.Type.L, listOf(x2 - wrap, y - prop.lineH * 0.4)))
            add(PathItem(PathItem.Type.M, listOf(x2 - wrap, y)))
            add(PathItem(PathItem.Type.L, listOf(x2 - wrap - prop.lineH * 0.28, y - prop.lineH * 0.25)))
        }
    }

    val slurDraw = DrawItemPaths(0.0, 0.0, msco)
    // Stroke width scales with line height, but is held at 1 when lineH is below 1.
    slurDraw.strokeWidth = if (prop.lineH < 1) 1.0 else prop.lineH * 0.1
    prop.addToGroup(slurDraw, noteGroup, if (slur.pairType == PairType.tied) listOf("tieEndId") else null)
}

/**
 * 五线谱绘制圆滑线, 均使用自定义路径
 */
fun DrawScoreBase.drawSlurWuxianpu(noteGroup: DrawGroup, slur: NotePair, flip: Boolean, y: Double) {
    val delx = slur.contx
    val dely = slur.conty
    val delx2 = slur.contbx
    val dely2 = slur.contby
    val up = if (prop.jianpu) true else slur.up
    var x1 = slur.x1
    var x2 = if (delx == null) slur.x2 else delx
    val y1 = y + (if (prop.jianpu) -prop.lineH else slur.y1)
    // A slur ending on another staff has its end moved by staffOffset[1] times staff2.
    val y2 =
        y + (if (prop.jianpu) -prop.lineH else (if (dely == null) slur.y2 else dely)) + if (slur.staff2 == null) 0.0 else staffOffset[1] * slur.staff2
    // A start x of exactly 0.0 is moved right by half a lineH. Flipped up slurs gain another 0.7
    // lineH at the start, and unflipped down slurs lose 0.2 lineH at the end.
    if (x1 == 0.0) {
        x1 += prop.lineH / 2
        if (flip && up) x1 += prop.lineH * 0.7
        else if (!flip && !up) x2 -= prop.lineH * 0.2
    }
    // Enforces a minimum span of 1.5 lineH by moving the start left.
    if (x2 < x1 + prop.lineH * 1.5) x1 = x2 - prop.lineH * 1.5
    var sa_x: Double
    var sa_y: Double
    var sb_x: Double
    var sb_y: Double

    // Uses the pair's points only when both start offsets exist along with some end offset. Each
    // control point is an offset from its own endpoint.
    if (slur.bx1 != null && slur.by1 != null && (slur.bx2 != null || delx2 != null)) {
        // 由XML文件提供曲线控制点
        sa_x = x1 + slur.bx1!!
        sa_y = y1 + slur.by1!!
        // contbx and contby are used only as a pair; otherwise bx2 and by2 are used, with 0 for a
        // missing one.
        if (delx2 != null && dely2 != null) {
            sb_x = x2 + delx2
            sb_y = y2 + dely2
        } else {
            sb_x = x2 + (slur.bx2 ?: 0.0)
            sb_y = y2 + (slur.by2 ?: 0.0)
        }
    } else {
        x1 += prop.lineH * 0.5
        x2 += prop.lineH * 0.2               // 调节弧形样式
        val slurLen = sqrt((y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1)) // 圆滑线直线长度
        val msa_k = atan((y2 - y1) / (x2 - x1))   // 圆滑线直线与x轴的夹角
        var skRate: Double                  // 圆滑线斜线长与压缩比
        var svRate: Double             //压缩角度比例

        // skRate is the handle length, a smaller fraction of the chord for longer slurs. svRate is
        // the angle, in radians, by which each handle turns off the chord. A 200-unit chord gives
        // handles of 40 at 0.5 rad.
        if (slurLen > 900) {
            skRate = slurLen / 10.0; svRate = 0.5
        } else if (slurLen > 400) {
            skRate = slurLen / 8.0; svRate = 0.5
        } else if (slurLen > 100) {
            skRate = slurLen / 5.0; svRate = 0.5
        } else {
            skRate = slurLen / 3; svRate = 0.6
        }

        // Up slurs turn both handles toward smaller y. For a level chord (msa_k 0) with skRate 40,
        // sa is (x1 + 35.1, y1 - 19.2) and sb is (x2 - 35.1, y2 - 19.2). Down slurs mirror this
        // toward larger y.
        if (up) {
            sa_x = x1 + skRate * cos(msa_k - svRate)
            sa_y = y1 + skRate * sin(msa_k - svRate)
            sb_x = x2 - skRate * cos(msa_k + svRate)
            sb_y = y2 - skRate * sin(msa_k + svRate)
        } else {
            sa_x = x1 + skRate * cos(msa_k + svRate)
            sa_y = y1 + skRate * sin(msa_k + svRate)
            sb_x = x2 - skRate * cos(msa_k - svRate)
            sb_y = y2 - skRate * sin(msa_k - svRate)
        }
    }
    val draw = DrawItemPath(x1, y1, sa_x, sa_y, x2, y2, sb_x, sb_y)
    prop.addToGroup(draw, noteGroup, if (slur.pairType == PairType.tied) listOf("tieEndId") else null)
}
