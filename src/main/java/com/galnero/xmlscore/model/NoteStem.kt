/*
 * Serializable note stem with optional coordinates; stemType is computed once at construction from
 * the private type and up values.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
data class NoteStem(
    private val type: String? = null,
    var x: Double? = null,
    var y: Double? = null,
    private val up: Boolean = false,
) {
    var stemType = StemType.stemType(type, up)
}
