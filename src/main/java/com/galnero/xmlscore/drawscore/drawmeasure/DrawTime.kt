/*
 * Builds the draw items for time signatures, with the numerator above the denominator. On a staff
 * the digits are music-font glyphs; in jianpu they are plain decimal text with a short line under
 * the numerator. drawTime and drawTopJianpuTime turn a MusTime into one or more MusTimeItem
 * entries: either the entries of its times list or a single item built from its own values. Each
 * entry sits 30.0 to the right of the previous one, with a "+" after every entry except the last.
 * glyphsOfNum splits a number into strings, and insertBeat lays them out so multi-glyph numbers
 * shift left of timeX.
 */
package com.galnero.xmlscore.drawscore.drawmeasure

import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItem
import com.galnero.xmlscore.drawscore.DrawItemLine
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScoreBase
import com.galnero.xmlscore.drawscore.DrawScoreLine
import com.galnero.xmlscore.model.MusTime
import com.galnero.xmlscore.model.MusTimeItem
import com.galnero.xmlscore.model.TimeSymbol
import com.galnero.xmlscore.music.MusGlyphs

/**
 * Returns the items instead of adding them to a group. It uses the same layout as insertBeat for
 * the numerator at timeY and the denominator one size1 lower. Jianpu text is never used here.
 */
fun createTimeDrawItems(beats: Int, beatu: Int, timeX: Double, timeY: Double, unitSize: Double): List<DrawItem> {
    val size1 = 2.0f * unitSize
    val beatGlyphs = glyphsOfNum(beats, false)
    val beatUnitGlyphs = glyphsOfNum(beatu, false)
    val items = mutableListOf<DrawItem>()
    // With unitSize 5, size1 is 10, so a two-glyph numerator starts at timeX-4 and its second
    // glyph lands at timeX+2.
    var x0 = if(beatGlyphs.size < 2) timeX else timeX - 0.4f * size1
    for(beat in beatGlyphs){
        // A glyph string longer than one character is pulled 0.3·size1 left, and the shift carries
        // into every later glyph because x0 accumulates.
        if(beat.length>1){
            x0 -= 0.3 * size1
        }
        items.add(DrawItemText(beat, x0, timeY, size1))
        x0 += 0.6 * size1
    }
    var x1 = timeX
    if(beatUnitGlyphs.size>=2){
        x1 -= 0.4f * size1
    }
    for(beat in beatUnitGlyphs){
        if(beat.length>1){
            x1 -= size1 * 0.3
        }
        items.add(DrawItemText(beat, x1, timeY + size1, size1))
        x1 += size1 * 0.6
    }
    return items
}

fun DrawScoreLine.drawTime(measGroup: DrawGroup, time: MusTime, staffNum: Int, startIndex: Int, unitSize: Double, timeX: Double, topJianpu: Double? = null){
    val times = time.times
    if(times!=null){
        var x = timeX
        for((i,t) in times.withIndex()){
            val drawNext = i< times.size - 1
            drawTimeItem(measGroup,t, staffNum, startIndex , unitSize, x, topJianpu, drawNext)
            x += 30.0
        }
    }else{
        // Without a times list, one item is built from the signature's own values and symbol, so
        // the per-item path below draws it too.
        val t = MusTimeItem(time.beatu, time.beats)
        t.symType = time.symType
        drawTimeItem(measGroup, t, staffNum,startIndex,  unitSize, timeX, topJianpu)
    }
}
/**
 * Draws one time item on each of staffNum staves. Each copy gets sort index startIndex+ii-1, and
 * staffOffset must hold at least staffNum entries.
 */
fun DrawScoreLine.drawTimeItem(measGroup: DrawGroup, time: MusTimeItem, staffNum:Int, startIndex: Int, unitSize:Double, timeX:Double, topJianpu:Double? = null, drawNext:Boolean? = null){
    val isJianpu = prop.jianpu
    val size1 = if(isJianpu) 2.4f*unitSize else 2.0f*unitSize
    val beatGlyphs = glyphsOfNum(time.beats, isJianpu)
    val beatUnitGlyphs = glyphsOfNum(time.beatu, isJianpu)

    for(ii in 1 .. staffNum ){
        // Jianpu on the first line uses topJianpu, or 1.5 units when it is null. Other jianpu
        // lines sit 0.8 units below the staff offset, and staff notation uses the offset itself.
        val beatY =  if(isJianpu && lineIndex ==0){
            topJianpu ?: 1.5*unitSize
        }else if(isJianpu){
            staffOffset[ii - 1] + 0.8*unitSize
        }else {
            staffOffset[ii - 1]
        }

        // Staff notation skips any staff whose offset is negative, while jianpu always draws.
        if(isJianpu || beatY>=0){
            // A zero numerator draws a single fixed character at 1.2 times the size instead of
            // digits.
            if (time.beats == 0) {
                val s = DrawItemText ("\u30b5", timeX, beatY + size1, size1*1.2)
                addItem(measGroup, s, startIndex + ii - 1)
            }else if(time.symType   in listOf(TimeSymbol.cut, TimeSymbol.common) && !isJianpu){
                val item = MusGlyphs.timeCode(time.symType!!)
                item?.let{
                    val s = DrawItemText (item, timeX, beatY + size1, size1)
                    addItem(measGroup, s, startIndex + ii - 1)
                }
            }else{
                insertBeat(this, measGroup, beatGlyphs, size1, timeX, beatY + unitSize , startIndex + ii - 1)
                // A single_number symbol suppresses the denominator.
                if(time.symType != TimeSymbol.single_number)
                    insertBeat(this, measGroup, beatUnitGlyphs, size1, timeX, beatY + unitSize + size1, startIndex + ii - 1 )
            }
            // 画简谱拍号的横线
            if(isJianpu && time.beats>0) {
                val y0 = beatY + 0.54f * size1   //下划线位置 顶部
                var height = 1 * size1 * 0.6f
                // The line's horizontal length is called height. With jianpu size1 = 12 it spans
                // timeX to timeX+7.2; for beats 12 it spans timeX-2.4 to timeX+9.6 to cover two
                // digits.
                val x = if (time.beats > 9) {
                    height += size1 * 0.2f
                    timeX - size1 * 0.2f
                } else {
                    timeX
                }
                //增加一条底线
                addItem(measGroup, DrawItemLine( x1 = x, y1 = y0, x2 = timeX + height, y2 = y0), startIndex + ii - 1)
            }
            if (drawNext == true) {
                // The "+" sits 0.9 sizes down in jianpu and 1.3 sizes down, in bold, on a staff.
                val timett = if(isJianpu) 0.9 else 1.3 //高处
                val tt = DrawItemText("+", timeX + 0.7 * size1, beatY + timett * size1, size1)
                if (!isJianpu) tt.bold = true
                addItem(measGroup, tt, startIndex + ii - 1)
            }
        }
    }
}

fun DrawScoreBase.drawTopJianpuTime(measGroup: DrawGroup, time: MusTime, unitSize:Double, timeX:Double, timeY:Double){
    val times = time.times
    if(times!=null){
        var timeX_ = timeX
        for((i,t) in times.withIndex()){
            val drawNext = i< times.size - 1
            drawTopJianpuTimeItem(this, measGroup,t, unitSize, timeX_,  timeY , drawNext)
            timeX_ += 30.0
        }


    }else{
        val t = MusTimeItem(time.beatu, time.beats)
        t.symType = time.symType

        drawTopJianpuTimeItem(this, measGroup, t, unitSize, timeX,  timeY)
    }
}
/**
 * Draws one jianpu item above the music with no sort index. The numerator sits at timeY+unitSize,
 * the denominator one size lower, and the line at 0.54 sizes.
 */
private fun drawTopJianpuTimeItem(base: DrawScoreBase, group: DrawGroup, item: MusTimeItem, unitSize:Double, timeX:Double, timeY:Double, drawNext:Boolean? = null) {
    val size30 = 2.4f * unitSize

    val beatsArr = glyphsOfNum(item.beats, true)
    val beatUArr = glyphsOfNum(item.beatu, true)
    val bastY = timeY + unitSize


    insertBeat(base, group, beatsArr, size30, timeX, bastY, null)
    if (item.symType != TimeSymbol.single_number)
        insertBeat(base, group, beatUArr, size30, timeX, bastY + size30, null)
    val y0 = timeY + 0.54f * size30//下划线位置
    var height = 1 * size30 * 0.6f
    val x = if (item.beats > 9) {
        height += size30 * 0.2f
        timeX - size30 * 0.2f
    } else {
        timeX
    }
    base.addItem(group, DrawItemLine( x1 = x, y1 = y0, x2 = timeX + height, y2 = y0))



    if (drawNext == true) {
        val tt = DrawItemText("+", timeX + 0.7 * size30, timeY + 0.9 * size30, size30)
        base.addItem(group, tt)
    }
}

/**
 * Jianpu returns the decimal string as one entry, and staff notation splits it into digit glyphs.
 * For 12, dd is 1, giving glyphs for 1 and 2. For 123, dd is 12, which adds a glyph for 1, and
 * then glyphs for 2 and 3 follow.
 */
private fun glyphsOfNum(num: Int , isJianpu:Boolean): List<String> {
    if(isJianpu) {
        return listOf("$num")
    }
    val list = mutableListOf<String>()
    if(num >= 10){
        var dd = num/10
        if(dd>10) {
            list.add(MusGlyphs.numCode(dd/10 % 10))
            dd %= 10
        }
        list.add(MusGlyphs.numCode(dd))
        list.add(MusGlyphs.numCode(num % 10))
    }else{
        list.add(MusGlyphs.numCode(num))
    }
    return list
}

/**
 * A number of two or more glyphs starts 0.4·size30 left of timeX, and each later glyph advances
 * 0.6·size30.
 */
private fun insertBeat(base: DrawScoreBase, group: DrawGroup, beatStrArr:List<String>, size30:Double, timeX:Double, timeY:Double, sortIndex:Int?){
    var x0 = timeX
    if(beatStrArr.size>=2){
        x0 -= 0.4f * size30  //第一个位置
    }
    for(beat in beatStrArr){
        if(beat.length>1){
            x0 -= 0.3 * size30
        }
        base.addItem(group, DrawItemText (beat, x0, timeY, size30), sortIndex)
        x0 += 0.6 * size30
    }
}
