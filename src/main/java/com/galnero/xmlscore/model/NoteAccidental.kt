/*
 * Holds a serializable accidental with an optional x value.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable data class NoteAccidental(
    private val acc: String = "None",
    val x: Double? = null,
){
    /**
     * Parsed from acc on construction, but being var it can be reassigned afterwards.
     */
    var accType: AccType = AccType.accType(acc)
    }
