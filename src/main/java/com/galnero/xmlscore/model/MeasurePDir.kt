/*
 * Serializable record of one paired direction on a staff; its type and line strings become typed
 * values at construction, and its starting coordinates are copied so they survive later changes.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
data class MeasurePDir(
    private val type: String = "",
    private val line: String = "solid",
    val staff: Int = 0,
    var x1: Double = 0.0, var y1: Double = 0.0,
    var stopx: Double? = null,
    var y2: Double = 0.0, val m2: Int? = null, val m2x2: Double? = null, val size: Int? = null, val up: Boolean?= null, val crescendo: Boolean? = null,
    val end1: String? = null, val end2: String? = null,
    val text: String? = null
) {
    val lineType: LineType = LineType.lineType(line)
    val pairType: PairType = PairType.pairType(type)
    /**
     * x1, y1 and y2 are mutable, so these keep the values given at construction.
     */
    val origX1: Double = x1
    val origY1: Double = y1
    val origY2: Double = y2
    var jianpu: Boolean = false
    var x2: Double = 0.0
    var continueOffset: Int? = null
    var slur: NotePair? = null
    var slurx: Double = 0.0
    var slury: Double = 0.0
}
