package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

/**
 * 空音符
 */
@Serializable
data class NoteRest(
    val nums: Int = 0,     // <音符下标>
    val line: Int = 0,     //音符线
    val pairs: List<NotePair>? = null,
    val head: String? = null,
    val cue: Boolean? = null,      //小提示
    val dotx: Double? = null
)
