/*
 * Serializable text position and font settings for a direction mark.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DirParam(
    var x: Double = 0.0,
    var y: Double = 0.0,
    @SerialName("font-size")
    val fontSize: Double? = null,
    @SerialName("text-anchor")
    val textAnchor: String? = null,
    @SerialName("font-style")
    val fontStyle: String? = null,
    @SerialName("font-weight")
    val fontWeight: String? = null,
) {
    /**
     * Captures x at construction, so later writes to x leave origX unchanged.
     */
    val origX: Double = x
}
