/*
 * Builds short notated figures from space-separated duration strings and draws them with drawNote,
 * chiefly for swing marks. drawNoteStr turns each token into a MeasureNote whose beams and tuplet
 * bracket depend on its neighbours, then draws them all; both drawSwing overloads feed it the
 * fixed figure "8 8 = 4 tuplet 8".
 */
package com.galnero.xmlscore.drawscore.drawmeasure

import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScoreBase
import com.galnero.xmlscore.drawscore.drawnote.drawNote
import com.galnero.xmlscore.model.DirParam
import com.galnero.xmlscore.model.MeasureNote
import com.galnero.xmlscore.model.NoteBeam
import com.galnero.xmlscore.model.NoteElem
import com.galnero.xmlscore.model.NoteGrace
import com.galnero.xmlscore.model.NotePair
import com.galnero.xmlscore.model.NoteStem

/**
 * @param swingGroup group the swing notes are drawn into
 * @param scale note size unit
 * @param startX x position of the first note
 * @return x position after the last note
 */
fun DrawScoreBase.drawSwing(swingGroup: DrawGroup,scale:Double, startX: Double):Double {
    var x=startX
    x = drawNoteStr(swingGroup, "8 8", scale, x, true)
    addToGroup(DrawItemText("=", x, 0.0,2*scale), swingGroup)
    x += 1.5 * scale
    x = drawNoteStr(swingGroup, "4 tuplet 8", scale, x, true)
    return x
}

fun DrawScoreBase.drawSwing(measGroup: DrawGroup,param: DirParam,scale:Double){
    // param.y is in tenths of scale; the figure starts at x 65, right of the label.
    val dGroup= DrawGroup(param.x,param.y*scale/10,"swing")
    addToGroup(dGroup,measGroup)
    val txt=DrawItemText("Swing!",0.0,4.0)
    txt.bold=true
    addToGroup(txt,dGroup)
    drawSwing(dGroup,scale,65.0)
}

/**
 * Tokens are numbers with an optional trailing "."; other tokens draw nothing but can mark the
 * previous note. Returns the x past the last note plus 2.
 */
fun DrawScoreBase.drawNoteStr(swingGroup: DrawGroup, noteStr:String, scale: Double, startX:Double,
                              stemDirUp:Boolean):Double{

    var x=startX
    val measureNoteList= mutableListOf<MeasureNote>()
    val noteStrElem=noteStr.split(" ")
    for(i in noteStrElem.indices){
        val i1=i+1
        val noteValue:Int?
        val dots:Int
        if(noteStrElem[i].endsWith(".")){
            noteValue=noteStrElem[i].substring(0,noteStrElem[i].length-1).toIntOrNull()
            dots=1
        }else{
            noteValue=noteStrElem[i].toIntOrNull()
            dots=0
        }
        if(noteValue==null) continue
        // With scale 10 a note advances 17, or 22 when dotted.
        val len=scale*(1.7+dots*0.5)
        // stemDirUp only picks the stem length and grace notes; stems always point up.
        val stemLen=if(stemDirUp) 20.0 else 30.0
        val tu=tails(noteStrElem[i])
        val tu1=if(i<noteStrElem.size-1) tails(noteStrElem[i1]) else 0
        var beams: List<NoteBeam>? = null
        // Both this note and the next having tails gives a stem-tip beam one note wide. In "8 8"
        // only the first eighth gets one; the second has no tailed successor and no more tails
        // than its predecessor.
        val hasBeams=if(tu>0 && tu1>0){
            beams= listOf(NoteBeam(-stemLen,-stemLen, 0,len))
            true
        }else{
            val tu2=if(i>0) tails(noteStrElem[i-1]) else 0
            if(tu>0 && tu2>0){
                if(tu>tu2){
                    beams= listOf(NoteBeam(-1.5*scale,-1.5*scale, 0,-scale))
                    true
                }else true
            }else false
        }
        var tuplet:List<NotePair>?=null
        // A following "tuplet" token attaches a bracketed 3 to this note.
        if(i<noteStrElem.size-1 && noteStrElem[i1]=="tuplet"){
            tuplet= listOf(NotePair("tuplet",true,
                x2=0.5*scale, y2=2.2*scale,
                bracket = true, value = 3))
        }
        val elem=NoteElem(3,
            pairs =tuplet)
        val grace=if(stemDirUp){
            NoteGrace()
        }else null
        val stem=NoteStem("up",y=-stemLen)
        measureNoteList.add(MeasureNote(x, type=noteValue,dots=dots,
            beams = beams,
            elems = listOf(elem), grace = grace, stem =stem))
        x+=len
    }
    // Notes are all built first, and each drawNote call gets the whole list.
    for(note in measureNoteList)
        drawNote(swingGroup,measureNoteList,note,scale,null,0)

    return x+2
}
private fun tails(it:String):Int{
    // 8 or 8. give 1, 16 gives 2, 32 gives 3, anything else 0.
    return if(it=="8" || it=="8.") 1 else if(it=="16") 2 else if(it=="32") 3 else 0
}
