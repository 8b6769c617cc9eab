/*
 * Holds a tick together with left and right values that can be changed after creation.
 */
package com.galnero.xmlscore.music

data class ItemCol(
    val tick: Int,
    var left: Double,
    var right: Double,
)
