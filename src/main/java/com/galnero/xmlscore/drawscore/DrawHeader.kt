/*
 * Builds and updates the left header of a score: staff lines, a bar line and a brace spanning all
 * parts, then a clef, key signature and time signature for each staff. All of these go into
 * _headDrawGroup and are also stored by string keys such as "clef_part_staff" in _headItems.
 * initStaves must run first; it stores the per-part staff counts, y positions and gaps, clears
 * earlier state and draws the staves. updateData then changes one part's clefs plus the key and
 * time signature that all parts share, reuses keyed items, and returns the header's width in
 * pixels. A clef change forces the key signature to be redrawn on the next update.
 */
package com.galnero.xmlscore.drawscore

import app.logging.Logger
import com.galnero.xmlscore.drawscore.drawmeasure.clefPos
import com.galnero.xmlscore.drawscore.drawmeasure.createFifthsDrawItems
import com.galnero.xmlscore.drawscore.drawmeasure.createTimeDrawItems
import com.galnero.xmlscore.music.ClefType
import com.galnero.xmlscore.music.MusGlyphs
import kotlin.math.abs

/*
 * A header in music score.
 * Header contains staves, staff-lines, clef, key-fifths, beats
 * _headDrawGroup: ids include staff-lines, bar line, brace, clefs, fifths, beats
 */
class DrawHeader(){
    companion object{
        private val clefWidth = 3.5
        private val beatsWidth = 2.0
        /**
         * @return header width in staff-lines' distance
         */
        fun headWidth(clef:Boolean, fifths:Int, beats:Boolean):Double{
            // Sums widths in units of staff-line spacing: clef 3.5 plus a 1 gap, key |fifths| plus
            // 1, time 2.0; e.g. a clef, fifths=-3 and a time signature give 4.5+4+2 = 10.5.
            var w = 0.0
            if(clef){
                w += clefWidth + 1.0
            }
            if(fifths != 0){
                w += abs(fifths) + 1.0
            }
            if(beats){
                w += beatsWidth
            }
            return w
        }
    }

    private var inited:Boolean = false
    var leftMargin:Double = 0.0
    var staffBgColor:Int? = null
    val param = DrawParam(baseY = 0.0, zoom = 1.0, lineH = 10.0)
    val _headDrawGroup = DrawGroup(baseX=0.0, baseY=0.0, name="base")
    private val _headItems = mutableMapOf<String, DrawItem>()
    /**
     * These three lists are indexed by part and must be the same size; the defaults describe one
     * part of two staves at y 0, and initStaves replaces them.
     */
    private var stavesPerPart:List<Int> = listOf(2)
    private var yPerPart:List<Double> = listOf(0.0)
    private var distancePerPart:List<Double> = listOf(0.0)
    var lineH:Double = 10.0
    private val state = State()
    /**
     * Set by updateClef and cleared by updateFifths, so a clef change forces the key signature to
     * be redrawn even when fifths is unchanged.
     */
    private var clefsChanged = false
    /**
     * Zoomed top y of each staff, in part-then-staff order, filled by drawFiveline and emptied by
     * initStaves.
     */
    val staffPos = mutableListOf<Double>()
    private val fiveline_width = 800.0
    /**
     * Each header item goes both into the drawn group and into the key lookup that later updates
     * use to find it again.
     */
    private fun addHeadItem(item:DrawItem, key:String){
        _headDrawGroup.add(item)
        _headItems[key] = item
    }
    /**
     *  draw staves
     */
    private fun drawFiveline(fivelines:List<Map<Int,Int>> , baseY:Double){
        val parts = stavesPerPart.size
        Logger.instance().info("xmlscore", "headview initStaves baseY=$baseY zoom=${param.zoom} stavesPerPart=$stavesPerPart distancePerPart=$distancePerPart")
        // Staves in a part are spaced by a staff's four line gaps plus that part's distance;
        // fivelines needs one map per part, keyed by staff number, and a missing count means 5
        // lines.
        for(part in 0..<parts){
            val distance = distancePerPart[part]
            var nbase = yPerPart[part]
            val staves = stavesPerPart[part]
            val fivelinePerPart = fivelines[part]
            for(staffIdx in 1..staves){
                staffPos.add((nbase+baseY) * param.zoom)
                val drawGroupId = "fiveline_${part}_${staffIdx}"
                val drawGroup = _headItems[drawGroupId] as? DrawGroup
                val lines = fivelinePerPart[staffIdx] ?: 5 // note: staff numbers start from 1
                if(null== drawGroup){ // create new draw-group for five line
                    val group = DrawGroup(baseX=leftMargin, baseY=nbase, name="fiveline").also {
                        addHeadItem(it, key=drawGroupId)
                    }
                    // Line i sits i*lineH below the staff top; each line is 800 wide and 0.5
                    // thick.
                    for(fIdx in 0..<lines){
                        val y = fIdx * lineH
                        group.add(DrawItemLine(0.0, y, fiveline_width, y, 0.5))
                    }
                }
                else { // update base y for five line
                    drawGroup.baseY = nbase
                }
                nbase += distance + 4 * lineH
            }
        }
        val barLineX = leftMargin
        val firstNBase = yPerPart.first()
        val lastParts = stavesPerPart.last()
        val distanceLast = distancePerPart.last()
        // height of the last part's staves
        val staffHeight = (lastParts-1) * (distanceLast+4*lineH) + 4*lineH
        val lastDrawY = yPerPart.last() + staffHeight
        addHeadItem( // bar line
            DrawItemLine(barLineX, firstNBase, barLineX, lastDrawY), "barline")
        // Only exceeds one staff's height when the last part has several staves and a non-negative
        // distance, so only then is a brace added; its size and offset scale with the height, e.g.
        // 110 gives font size 325.6, placed about 7.8 left of the bar line.
        if(staffHeight > 4*lineH){
            val braceTop = lastDrawY
            val groupSize = staffHeight * 2.96
            val x = barLineX - groupSize * 0.024
            addHeadItem(
                DrawItemText(MusGlyphs.Brace.code, x=x, y = braceTop, fontSize = groupSize),
                "group"
            )
        }
    }
    /**
     * Records the time signature and rebuilds the time-signature group of every staff in every
     * part; it reads state.fifths, so it must run after updateFifths.
     */
    private fun updateBeats(beats:Int, beats_type:Int):Boolean {
        val drawItemTopY = lineH
        val drawItemBeatUnitY = lineH
        state.beats = beats
        state.beatUnit = beats_type

        // Starts after the clef and the key, e.g. fifths=2, lineH=10, leftMargin=0 gives
        // (3.5+3)*10 = 65.
        val beats_start_x = leftMargin + (clefWidth+(if (state.fifths == 0) 1 else abs(state.fifths)+1)) * lineH

        val parts = stavesPerPart.size
        for(part in 0..<parts){
            val distance = distancePerPart[part]
            var nbase = yPerPart[part]
            val staves = stavesPerPart[part]
            for(staffIdx in 1..staves){
                val drawGroupId = "beats_${part}_${staffIdx}"
                val drawGroup = _headItems[drawGroupId] as? DrawGroup
                val group = if(null== drawGroup){
                    DrawGroup(baseX = beats_start_x, baseY=nbase, name="beats").also {
                        addHeadItem(it, drawGroupId)
                    }
                } else {
                    drawGroup.baseX = beats_start_x
                    drawGroup
                }
                // Emptied on every call, so a zero beats or beats_type leaves the staff with no
                // time signature.
                group.clear()
                if (beats != 0 && beats_type != 0) {
                    val drawItems = createTimeDrawItems(beats, beats_type, 0.0, drawItemTopY, drawItemBeatUnitY)
                    drawItems.forEach {
                        group.add(it)
                    }
                }
                nbase += distance + 4 * lineH
            }
        }
        return true
    }
    /**
     * Last applied key, time signature and clefs (part to staff number to clef), used to skip
     * redraws that change nothing.
     */
    data class State(
        var fifths:Int=0,
        var beats:Int=0,
        var beatUnit:Int=0,
        val staffClefsPerPart: MutableMap<Int, MutableMap<Int, ClefType>> = mutableMapOf()
    ){
        fun reset(){
            staffClefsPerPart.clear()
            fifths = 0
            beats = 0
            beatUnit = 0
        }
    }
    /**
     * Update clef of part#:staffNo# according to [clefType]
     * @return return [updated] true if clef was changed, false means no update, [clefType]=None means no clef for this staff
     */
    private fun updateClef(clefType:ClefType, part:Int, staffNo:Int):Boolean{
        // Creates the part's clef map on first use.
        val clefMapPerPart = state.staffClefsPerPart[part] ?: mutableMapOf<Int,ClefType>().also { state.staffClefsPerPart[part] = it }
        // An absent entry never equals the requested type, so the first call for a staff always
        // draws, even for None.
        if(clefMapPerPart[staffNo] == clefType) // no update
            return false
        state.staffClefsPerPart[part]?.set(staffNo,clefType)
        // Makes the next updateFifths redraw the key signature, whose accidentals depend on the
        // clef.
        clefsChanged = true

        val drawItemY = 0.0
        val nx = leftMargin + lineH
        val baseY = yPerPart[part]
        val distance = distancePerPart[part]
        // Top of the staff: staff 2 with distance 30 and lineH 10 sits 70 below the part's y.
        val ny = baseY + (staffNo-1) * (distance+4*lineH)
        val drawItemId = "clef_${part}_${staffNo}"
        var drawItem = _headItems[drawItemId] as? DrawItemText
        if(null == drawItem){
            drawItem = DrawItemText("", x = nx, y = ny + lineH + drawItemY).also {
                addHeadItem(item = it, key = drawItemId)
            }
        } else {
            drawItem.y = ny + lineH + drawItemY
        }
        if(clefType == ClefType.None){
            // None keeps the item but blanks its text, so a later clef can reuse it.
            drawItem.text = ""
        } else {
            // clefPos supplies the glyph and its vertical offset from the staff top for this clef.
            val (text, y) = clefPos(clefType, lineH)
            drawItem.text = text
            drawItem.fontSize = lineH * 2.0
            drawItem.y = ny + y + drawItemY
        }
        return true
    }
    /**
     * Update fifths, if no change return false
     */
    private fun updateFifths(fifths:Int):Boolean{
        // Fifths is shared by all parts, so the key signature is rebuilt on every staff of every
        // part, not only the part whose clef changed.
        if(fifths == state.fifths && !clefsChanged)
            return false
        clefsChanged = false
        state.fifths = fifths;
        val parts = stavesPerPart.size
        for(part in 0..<parts){
            var nbase = yPerPart[part]
            val staves = stavesPerPart[part]
            val clefMapPerPart = state.staffClefsPerPart[part]
            val distance = distancePerPart[part]
            for(staffId in 1..staves){
                // A staff with no recorded clef is treated as treble.
                val clef = clefMapPerPart?.get(staffId) ?: ClefType.Treble
                // Equals leftMargin + 4*lineH.
                val nx = leftMargin + (clefWidth + 0.5) * lineH // shift to left space 0.5 lineH

                val drawGroupId = "fifths_${part}_${staffId}"
                val drawGroup = _headItems[drawGroupId] as? DrawGroup
                var group = if(null== drawGroup){
                    DrawGroup(baseX=nx,baseY=nbase, name="fifths").also {
                        addHeadItem(it, drawGroupId)
                    }
                } else {
                    drawGroup
                }
                group.clear()
                // Zero fifths leaves the group empty, which removes any earlier key signature.
                val drawItems = if(fifths==0) null
                else  createFifthsDrawItems(fifths, 0, clef, lineH)
                drawItems?.forEach {drawItem->
                    group.add(drawItem)
                }
                nbase += 4*lineH + distance
            }
        }
        return true
    }
    /**
     * Set stave count in each part, and draw five-lines.
     */
    fun initStaves(
        stavesPerPart:List<Int>,
        yPerPart:List<Double>,
        distancePerPart:List<Double>,
        fivelines:List<Map<Int,Int>>,
        baseY:Double,
        lineH:Double ){
        this.stavesPerPart = stavesPerPart
        this.yPerPart = yPerPart
        this.distancePerPart = distancePerPart
        this.lineH = lineH
        this.param.baseY = baseY
        // Everything from earlier calls is dropped, so drawFiveline creates fresh groups and later
        // updates start with no clefs, key or time.
        state.reset()
        staffPos.clear()
        _headItems.clear()
        _headDrawGroup.clear()
        drawFiveline(fivelines, baseY)
        inited = true
    }
    /**
     * Set clef, key-fifths, beats for the staves of a part,
     * and return head-view width in zoomed pixels, or null if nothing was updated.
     */
    fun updateData(
        clefs: Map<Int, ClefType>?, fifths: Int, beats: Int, beats_type: Int,
        part: Int
    ): Int? {
        // Returns null before initStaves has run, or for a part that doesn't exist.
        if(!inited)
            return null
        if(part >= stavesPerPart.size){
            return null
        }
        val staves = stavesPerPart[part]
        var updated = false
        // clefs is keyed by staff number from 1; a staff missing from it, or a null map, hides
        // that staff's clef.
        for(idx in 1..staves) {
            val clefType = clefs?.get(idx) ?: ClefType.None
            if(updateClef(clefType, part, idx)){
                updated = true
            }
        }
        // updateFifths is called first, so it still runs when a clef has already changed.
        val fifthsUpdated = updateFifths(fifths) || updated
        // updateBeats returns true on every call, so the width is computed on each call that
        // passes the guards.
        if(updateBeats(beats, beats_type) || fifthsUpdated){
            val headW = headWidth(clefs != null, fifths, beats!=0 && beats_type!=0)
            val w = headW * lineH * param.zoom
            // E.g. clefs given, fifths 0, 4/4 time, lineH 10, zoom 1, leftMargin 20: headW 6.5, w
            // 65, result 85; an empty header returns 0, without the margin.
            return if(w > 0) (leftMargin * param.zoom + w).toInt() else 0
        }
        return null
    }
}
