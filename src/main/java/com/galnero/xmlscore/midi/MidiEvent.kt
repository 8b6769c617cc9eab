/*
 * Holds one MIDI event for kotlinx serialization: tick, track, repeat index, integer event data,
 * and optional score details.
 */
package com.galnero.xmlscore.midi

import kotlinx.serialization.Serializable

/**
 * Every parameter after event defaults to null, so decoded input may omit any of them.
 */
@Serializable
data class MidiEvent(
    val tick: Int, val track: Int, val repeatIndex:Int,
    val event: List<Int>,val finger:Int?=null,
    val staff:Int?=null, val meas_start_tick:Int?=null, val part:Int?=null, val measure:Int?=null,
    val elem_ids:List<String>?=null,val id: String?=null,val note: Int?=null,val duration:Int?=null,

    )
