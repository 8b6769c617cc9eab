package com.galnero.xmlscore.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * fontSize is encoded under font-size, and missing fields take these defaults.
 */
@Serializable
data class LyricParam(
    var x: Double = 0.0,
    var y: Double = 0.0,
    @SerialName("font-size") var fontSize: Double? = null,
    val fill: ULong? = null
) {
    // y as it was when the parameter was created
    val origY: Double = y
}
