/*
 * Serializable record of two integer lists, start and end, plus four step integers.
 */
package com.galnero.xmlscore.music

import kotlinx.serialization.Serializable

@Serializable
data class ScoreMessy(
    val start: List<Int>,
    val end: List<Int>,
    val step: Int,
    val step0: Int,
    val step1: Int,
    val step2: Int
)
