/*
 * Breaks the score into lines by walking the first part's measures, summing per-measure widths,
 * and closing a line through newLine when the next measure would overrun the usable page width.
 * newLine copies staff layout from an existing line and clefs from file-level state that
 * checkClefs advances. Lines are therefore built in ascending measure order.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.model.MusLine
import com.galnero.xmlscore.model.MusLineStaff
import com.galnero.xmlscore.model.MusMeasure
import kotlin.math.abs

fun MusScore.autoLine() :List<MusLine>{
    val score=this
    val rs= mutableListOf<MusLine>()
    val line1=score.prop.score.lines.first()
    // Right-side allowance: half of it stays free at the break test and a third at the lookahead
    // below.
    val lastX=score.prop.score.lines.last().x+score.pageSize.x
    var w=line1.x
    var j1=0
    val m1list=score.prop.score.parts.first().measures
    for((j2,m) in m1list.withIndex()){
        // Break before m when its width, minus any keyw, would pass the limit; for example, page w
        // 1000, x 50 and lastX 100 give a limit of 900.
        if(w+m.w-(m.keyw?:0.0)>score.pageSize.w-score.pageSize.x-lastX*0.5){
            // The line spans j1 up to j2, exclusive, and its width is measured from the first
            // line's x.
            rs.add(newLine(score,j1,j2,w-line1.x))
            j1=j2
            w=line1.x
        }

        val info=score.prop.measureInfos[j2]
        for(i in score.prop.score.parts.indices){
            val p=score.prop.score.parts[i]
            val m1=p.measures[j2]
            if(j2==j1){
                //each line的第一个小节
                if(j2>0 && m1.keyw==null) {
                    // 不是乐谱的第一小节且没有keyw时，
                    // 每行第一个小节需要空出调号和拍号的长度
                    info.offsetX=(7+abs(m1.curFifths)+(if(m1.time!=null)2 else 0))*score.prop.lineH
                    info.w=m1.noteRight+info.offsetX
                }else{
                    info.w=m1.w
                }
            }else{
                if(m1.fifths!=null || m1.time!=null){
                    info.offsetX=((m1.fifths?.fifthsW?:0)+(if(m1.time!=null)2 else 0))*score.prop.lineH
                    info.w=m1.w+info.offsetX
                }else{
                    info.offsetX=0.0
                    info.w=m1.w
                }
                if(m1.keyw!=null){
                    info.offsetX-=m1.keyw!!
                    info.w-=m1.keyw!!
                }
                if(j2<p.measures.size-1){
                    val m2=p.measures[j2+1]
                    // Near the right edge, room is reserved for the next measure's key (fifthsW+1
                    // lineH) and time (2 lineH).
                    if(w+m1.w+m2.w>=score.pageSize.w-score.pageSize.x-lastX/3){

                        if(m2.fifths!=null){
                            info.w+=(m2.fifths!!.fifthsW+1)*score.prop.lineH
                        }
                        if(m2.time!=null){
                            info.w+=2*score.prop.lineH
                        }
                    }
                }
            }

            if(j2<p.measures.size-1){
                val m2=p.measures[j2+1]
                if(m2.beginClef==true) {
                    info.w+=score.prop.lineH*2.5
                }
            }

        }
        // Each part rewrote info in turn, so the last part's width is the one added.
        w+=info.w
    }
    if(m1list.size>j1){
        rs.add(newLine(score,j1,m1list.size,w-line1.x))
    }
    return rs
}

/**
 * State shared by all newLine calls: the measure scanned up to so far, and the latest clef name
 * per part index and staff.
 */
private var clefMm=0
private val trackClefs=mutableMapOf<Pair<Int,Int>,String>()
private fun checkClefs(score:MusScore,line1MeasureIndex:Int){
    // A start below 1 resets the state, so a score must be laid out from measure 0 upward.
    if(line1MeasureIndex<1){
        clefMm=0
        trackClefs.clear()
    }
    for(j in clefMm..line1MeasureIndex){
        for(i in score.prop.score.parts.indices){
            val p=score.prop.score.parts[i]
            val musClefs=p.measures[j].musClefs?:continue
            for(lef in musClefs){
                //j==line1MeasureIndex的Measure中x!=0的clef不参与计算
                if(j<line1MeasureIndex || lef.x==0.0){
                    trackClefs[Pair(i,lef.staff)]=lef.clef.name
                }
            }
        }
    }
    clefMm=line1MeasureIndex
}

private fun newLine(score:MusScore,j1:Int,j2:Int,w:Double) :MusLine{
    // Take the last line containing j1, then swap in the line containing j2 if it shows more
    // staves, and stop there.
    var templeLine=score.prop.score.lines.first()
    for(f in score.prop.score.lines) {
        if(j1>=f.m1 && j1<f.m2){
            templeLine=f
        }
        if(j2>=f.m1 && j2<f.m2){
            if(f.visibleStaves>templeLine.visibleStaves){
                templeLine=f
            }
            break
        }
    }
    checkClefs(score,j1)
    val m1=score.prop.score.parts.first().measures[j1]
    val newLines=templeLine.lineStaves
        .map {
            val map= mutableMapOf<String,String>()
            for(s in 1..it.staves){
                map[s.toString()]=trackClefs[Pair(it.parti,s)]?:"Treble"
            }
            it.copy(fifths = m1.curFifths, clef = map, time=m1.time)
        }
    val newLine=MusLine(x=templeLine.x,
        w=w,
        m1=j1,
        m2=j2,
        lineStaves=newLines,
        distance=templeLine.distance,
        h=templeLine.h)
    newLine.setMargin(score.prop.score.parts,10.0, true)
    return newLine
}
