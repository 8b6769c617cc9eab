/*
 * Immutable record of a line index with two integers and a Double named cols.
 */
package com.galnero.xmlscore.music

data class LineGroupItem(
    val lineIdx: Int,
    val m1: Int,
    val mmCnt: Int,
    val cols: Double,
)
