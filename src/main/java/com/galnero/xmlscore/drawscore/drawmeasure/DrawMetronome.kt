/*
 * Draws a tempo marking into a measure group, either from a list of text and note items or, when
 * that list is null, from fixed fields laid out left to right. Both paths advance an x cursor past
 * each drawn piece and use drawNoteStr and drawSwing for notes and swing figures. Nothing is drawn
 * when score settings hide metronomes.
 */
package com.galnero.xmlscore.drawscore.drawmeasure

import app.logging.Logger
import com.galnero.xmlscore.drawscore.DrawGroup
import com.galnero.xmlscore.drawscore.DrawItemText
import com.galnero.xmlscore.drawscore.DrawScoreBase
import com.galnero.xmlscore.model.MeasureDir
import com.galnero.xmlscore.music.MusGlyphs

/**
 * Draws the glyph named Note<n>Up for noter 2 and above, plus a staccato glyph 1.5 scale to the
 * right as the dot when noter_dot is nonzero; MusGlyphs.valueOf throws if no glyph has that name.
 */
private fun DrawScoreBase.addNote(dGroup: DrawGroup,
                                  noter:Int,
                                  noter_dot: Int?,
                                  x:Double,y:Double,
                                  scale: Double,
                                  fontSizeParam: Double?=null){
    if(noter<2) return
    val str=if(noter==1) "Note$noter" else "Note${noter}Up"
    addToGroup(DrawItemText(MusGlyphs.valueOf(str).code,x, y).apply {
        fontSize=fontSizeParam?:scale*2.0
    },dGroup)
    if(noter_dot!=null && noter_dot!=0) {
        addToGroup(DrawItemText(MusGlyphs.ART_staccato.code, x + scale * 1.5, y), dGroup)
    }
}
fun DrawScoreBase.drawMetronome(measGroup: DrawGroup, metronome: MeasureDir,
                                x:Double,y:Double,scale: Double){

    if(!prop.scoreSettings.isShowMetronome) return
    if(metronome.items==null){
        drawMetronomeOld(measGroup,metronome,x,scale)
        return
    }
    // Here x and y place a child group, so the cursor xx is relative to it.
    val dGroup=DrawGroup(x,y,"metronome")
    addToGroup(dGroup, measGroup)
    var xx=0.0
    var str=""
    // The direction's font size (default 14) times 0.15 × scale: 14 with scale 10 gives 21.
    val textFontSize=(metronome.param.fontSize?:14.0)*0.15*scale
    var fontSize=textFontSize
    for(it in metronome.items!!){
        // Note tokens gather in str and are flushed before a plain text item. The flush runs
        // before fontSize is reassigned, so pending notes keep the previous item's size; a size
        // under 1.5 × scale draws them short-stemmed as grace notes.
        if(it.note==null && it.text!="triplet" && str.isNotEmpty()){
            xx=drawNoteStr(dGroup,str, scale,xx,fontSize< scale*1.5)
            str=""
        }
        fontSize=it.fontSize?:textFontSize
        // This exact text draws only a bold "Swing!".
        if(it.text=="Swing!  iq=qK  e"){
            val txt=DrawItemText("Swing!",xx,0.0)
            txt.bold=true
            txt.fontSize=fontSize
            addToGroup(txt, dGroup)
            xx += txt.textWidth()+scale*0.5
        }else if (it.text == "triplet") {
            // The token makes drawNoteStr put a triplet bracket on the preceding note.
            str += "tuplet "
        } else if(it.text!=null){
            val txt=DrawItemText(it.text!!,xx,0.0)
            txt.fontSize=fontSize
            txt.bold=true
            addToGroup(txt, dGroup)
            xx += txt.textWidth()+scale*0.5
        }

        if (it.note != null) {
            // Only dots == 1 adds a dot; other counts draw an undotted note.
            str += it.note.toString() + (if (it.dots==1) "." else "") + " "
        }
        if (it.swing == true) {
            val dGroupSw = DrawGroup(xx, 0.0 - scale / 2, "swing")
            addToGroup(dGroupSw, dGroup)
            // The figure starts at x = scale inside its group, and its end x is added to the
            // cursor.
            xx += drawSwing(dGroupSw, scale, scale)
        }
    }
    if(str.isNotEmpty()){
        drawNoteStr(dGroup,str, scale,xx,fontSize<scale*1.5)
    }
}
fun DrawScoreBase.drawMetronomeOld(measGroup: DrawGroup,metronome: MeasureDir,
                                x:Double,scale: Double){
    Logger.getInstance().i("xmlscore","draw metronome(${metronome.text}) x $x")
    var dx=x
    // Here x is absolute in measGroup, and y comes from param.y in tenths of scale.
    val y=(metronome.param.y+5)*0.1*scale
    val textFontSize=(metronome.param.fontSize?:14.0)*0.15*scale
    var fontSize=textFontSize

    if (metronome.textl!=null){
        val txt=DrawItemText(metronome.textl!!,dx,y).apply {
            bold=true
            this.fontSize=textFontSize
        }
        addToGroup(txt, measGroup)
        dx += (txt.textWidth() + 5)
    }
    if(metronome.parentheses==true) {
        addToGroup(DrawItemText("(", dx, y), measGroup)
        dx += scale
    }
    if(metronome.notel!=null){
        addNote(measGroup,metronome.notel!!,metronome.notel_dot,dx,y,scale)
        dx += (1.75*scale)
        if(metronome.notel_dot!=null)
            dx += scale*0.5
    }
    if(metronome.value!=null || metronome.noter!=null){
        dx += scale*0.5
        addToGroup(DrawItemText("=",dx,y)
            .apply { this.fontSize=fontSize }, measGroup)
        dx+=(1.5*scale)
        if(metronome.value!=null) {
            val txtNode=DrawItemText(metronome.value!!,dx,y)
            txtNode.fontSize=fontSize
            addToGroup(txtNode, measGroup)
            dx += txtNode.textWidth()
        }
        if(metronome.noter!=null){
            dx += (0.6*scale)
            addNote(measGroup,metronome.noter!!,metronome.noter_dot,dx,y,scale)
            dx += scale*0.5
        }
    }

    if(metronome.parentheses!=null) {
        addToGroup(DrawItemText(")", dx, y), measGroup)
        dx += scale
    }
    // A lowercase "swing" in textl also triggers this; the figure is wrapped in parentheses in its
    // own group, and dx is not advanced past it.
    if (metronome.swing == true ||
        (metronome.textl!=null && metronome.textl!!.contains("swing"))){
        val dGroupSw= DrawGroup(dx,y- scale/2,"swing")
        addToGroup(dGroupSw,measGroup)
        addToGroup(DrawItemText("(", 0.0, scale/2),dGroupSw)
        val swingEnd = drawSwing(dGroupSw, scale,scale )
        addToGroup(DrawItemText(")", swingEnd, 0.0),dGroupSw)
    }

    // A right text of exactly ")" is skipped.
    if(metronome.textr!=null && metronome.textr!=")"){
        val txtNode=DrawItemText(metronome.textr!!,dx+scale,y)
        txtNode.bold=true
        txtNode.fontSize=fontSize
        addToGroup(txtNode, measGroup)
    }
}
