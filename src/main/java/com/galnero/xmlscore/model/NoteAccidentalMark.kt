/*
 * Holds a serializable accidental mark with an optional y value.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable data class NoteAccidentalMark(
    private val acc: String = "None",
    val y: Double? = null,
){
    /**
     * Fixed on construction from acc, unlike the mutable accType of NoteAccidental.
     */
    val accType: AccType = AccType.accType(acc)
    }
