/*
 * Immutable value holding two pairs of Double x and width values.
 */
package com.galnero.xmlscore.music

data class LineLayout(
    val lineX0: Double,
    val lineW0: Double,
    val lineX1: Double,
    val lineW1: Double,
)
