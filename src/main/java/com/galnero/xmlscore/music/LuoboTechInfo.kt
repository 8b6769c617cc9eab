/*
 * Immutable record tying an ArtType to a name and instrument strings.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.model.ArtType

data class LuoboTechInfo(
    val art: ArtType,
    val name: String,
    val instuments: List<String>,
)
