/*
 * Holds a part's measures and, at construction, widens each measure's per-staff top and bottom
 * margins to fit note pairs that may run into later measures. The lookup methods walk back from a
 * measure index to the clef, key fifths or time in effect, defaulting to Treble, 0 or null.
 */
package com.galnero.xmlscore.model

import com.galnero.xmlscore.music.ClefType
import kotlinx.serialization.Serializable
import kotlin.math.max

@Serializable
data class MusPart(
	val measures : List<MusMeasure> = listOf(),
	val transpose : PartTranspose? = null
) {

	init {
		checkMeasureSlurMargin()
	}

	private fun checkMeasureSlurMargin() {
		// set note's line/notePair chord plate max height in measure as measure margin;
		for ((indexMeas, measure) in measures.withIndex()) {
			for (note in measure.notes) {
				note.elems?.forEach { elem ->
					elem.pairs?.forEach { notePair ->
						setMeasureMargin(notePair, note, elem, indexMeas)
					}
				}
			}
		}
	}

	private fun setMeasureMargin(notePair: NotePair, note: MeasureNote, noteElem: NoteElem, startMeasureIndex: Int) {
		var itemPosX 	= note.x
		var slant		= (4 - noteElem.line) * 5.0
		if (notePair.up) {
			slant		= (4 - note.elems!!.first().line) * 5.0
		}
		val itemPosY1	= notePair.y1 + slant
		val itemPosY2	= notePair.y2 + slant
		var marginHeight = 0.0
		if (notePair.pairType == PairType.slur || notePair.pairType == PairType.tied)
			// Slurs and ties grow with span: x2-x1 of 200 gives 5+25=30; other pairs get 20, all
			// capped at 100.
			marginHeight = 5.0 + ((notePair.x2 - notePair.x1)) / 8
		else
			marginHeight = 20.0
		if (marginHeight > 100.0)
			marginHeight = 100.0
		var endMeasureIndex = startMeasureIndex
		var i = startMeasureIndex
		// Adds measure widths from the note's x until passing x2 to find the last measure reached;
		// if never passed, only the start measure is used.
		while (i < measures.size) {
			itemPosX += measures[i].w
			if (itemPosX > notePair.x2) {
				endMeasureIndex = i
				break
			}
			i += 1
		}
		i = startMeasureIndex
		while (i <= endMeasureIndex) {
			val measure = measures[i]
			var marginFactor = marginHeight
			// Spans over five measures taper their first and last three measures to 50, 60 and 70
			// percent.
			if (endMeasureIndex - startMeasureIndex > 5) {
				marginFactor = when (i) {
					startMeasureIndex -> marginHeight * 0.5
					startMeasureIndex + 1 -> marginHeight * 0.6
					startMeasureIndex + 2 -> marginHeight * 0.7
					endMeasureIndex -> marginHeight * 0.5
					endMeasureIndex - 1 -> marginHeight * 0.6
					endMeasureIndex - 2 -> marginHeight * 0.7
					else -> marginHeight
				}
			}
			// Staff is 1-based; top grows as y goes above 0 and bottom once y plus margin passes
			// 40.
			measure.margins?.get(note.staff - 1)?.also { margin ->
				margin.top = max(margin.top,max(-itemPosY1 + marginFactor, -itemPosY2 + marginFactor) )
				margin.bottom = max(margin.bottom, max( itemPosY1 + marginFactor - 40.0, marginFactor + itemPosY2 - 40.0)  )
			}
			i += 1
		}
	}

	fun curClefs(measureIndex : Int, posX : Double? = null) : Map<Int,ClefType> {
		val clefs = mutableMapOf<Int, ClefType>()
		var i = measureIndex
		while (i >= 0) {
			val musClefs = measures[i].musClefs
			if ( ! musClefs.isNullOrEmpty()) {
				for (musClef in musClefs.asReversed()) {
					if ( clefs[musClef.staff] == null ) {
						// Only clefs at or before posX count in the target measure; the reversed
						// scan keeps each staff's latest clef.
						if (posX == null || i != measureIndex || musClef.x <= posX) {
							clefs[musClef.staff] = musClef.clef
							if (clefs.size == measures[i].staves)
								return clefs
						}
					}
				}
			}
			i -= 1
		}
		for (i in 1..measures[measureIndex].staves) {
			clefs[i] = ClefType.Treble
		}
		return clefs
	}

	fun curFifths(measureIndex: Int) : Int {
		var i = measureIndex
		while (i >= 0) {
			val fifths = measures[i].fifths
			if (fifths != null)
				return fifths.fifths
			i -= 1
		}
		return 0
	}

	fun curTime(beginMeasure: Int): MusTime? {
		for (i in beginMeasure downTo 0) {
			measures[i].time?.let { return it }
		}
		return null
	}

	fun hasNotes(beginMeasure : Int, endMeasure : Int) : Boolean {
		for (i in beginMeasure until endMeasure) {
			if (measures[i].notes.any{ ! it.hide })
				return true
		}
		return false
	}

	fun prevClef(measureIndex: Int, staff : Int) : ClefType {
		for (i in measureIndex downTo 0) {
			measures[i].musClefs?.forEach {
				if (it.staff == staff)
					return it.clef
			}
		}
		return ClefType.Treble
	}

}
