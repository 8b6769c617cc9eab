/*
 * Serializable end marker of a measure span, with a y position whose starting value stays in
 * origY.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
data class MeasureEnd(
    val m1: Int = 0,
    val m2: Int = 0,
    var y: Double = 0.0,
    val num: String? = null,
    val stop: Boolean = false
) {
    var discontinue = false
    var x1 = 0.0
    var x2 = 0.0
    /**
     * Captures y once at construction, so later assignments to y leave it unchanged.
     */
    val origY: Double = y
}
