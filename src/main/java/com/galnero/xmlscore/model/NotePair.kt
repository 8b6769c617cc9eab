/*
 * Holds the serializable geometry of a note pair: start and end coordinates, optional extra
 * coordinate groups and flags, with the type and line strings turned into typed values on
 * construction.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
data class NotePair constructor(
    private val type: String = "",
    var up: Boolean = false,
    private val line: String? = null,
    val x1: Double = 0.0,
    var x2: Double = 0.0,
    var y1: Double = 0.0,
    var y2: Double = 0.0,
    val staff2:Int? = null,
    val cx1:Double?=null,
    val cx2:Double?=null,
    val cy1:Double?=null,
    val cy2:Double?=null,
    val cbx1:Double?=null,
    val cbx2:Double?=null,
    val cby1:Double?=null,
    val cby2:Double?=null,
    val arrowEnd:Boolean?=null,
    val bx1:Double?=null,
    val bx2:Double?=null,
    val by1:Double?=null,
    val by2:Double?=null,
    var top:Double?=null,
    var bottom:Double?=null,
    val m2:Int?=null,
    val n2:Int?=null,
    val bracket:Boolean?=null,
    val value:Int?=null,
    val text:String?=null,
    val glissando:Boolean?=null,
    val num:Int?=null
) {
    /**
     * Stays null when no line string was given, so LineType.lineType only ever receives a non-null
     * value.
     */
    val lineType = if (line!=null) LineType.lineType(line) else null
    val pairType = PairType.pairType(type)
    /**
     * These fields sit outside the constructor, so the data class equals, hashCode, copy and
     * toString ignore them; they start null and are set later.
     */
    var contx:Double? = null
    var conty:Double? = null
    var contbx:Double? = null
    var contby:Double? = null
}
