/*
 * Serializable holder for a single size value defaulting to 0.0.
 */
package com.galnero.xmlscore.model

@kotlinx.serialization.Serializable
data class TitleSize(
    val size:Double = 0.0,
)
