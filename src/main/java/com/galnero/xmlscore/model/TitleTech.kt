/*
 * Serializable title text with art width and optional art and pair types.
 */
package com.galnero.xmlscore.model

@kotlinx.serialization.Serializable
data class TitleTech(
    val text:String = "",
    val artWidth:Double = 0.0,
    val artType: ArtType? = null,
    val pairType:  PairType? = null,
)
