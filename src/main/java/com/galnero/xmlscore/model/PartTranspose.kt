/*
 * Serializable part transposition holding a chromatic shift that defaults to zero.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
data class PartTranspose(
    var chromatic: Int = 0,
)
