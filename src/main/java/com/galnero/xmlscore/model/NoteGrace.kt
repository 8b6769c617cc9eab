package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

/**
 * Grace note metadata.
 */
@Serializable
data class NoteGrace(
    val slash: Boolean = false,
    var after: Boolean = false
)
