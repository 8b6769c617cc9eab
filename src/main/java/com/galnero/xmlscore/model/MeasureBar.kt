/*
 * Deserializes a measure's barline, keeping its raw style string private and mapping it to a
 * BarlineType once, at construction, alongside an optional repeat value.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable
import app.logging.Logger

@Serializable
data class MeasureBar(
    private val type: String = "",
    val repeat: String? = null,
) {
    // Unsupported styles are logged and fall back to None.
    val barType: BarlineType = when (type) {
        "none" -> BarlineType.None
        "regular" -> BarlineType.Regular
        "dashed" -> BarlineType.Dashed
        "dotted" -> BarlineType.Dashed
        "light-light" -> BarlineType.LightLight
        "light-heavy" -> BarlineType.LightHeavy
        "heavy-light" -> BarlineType.HeavyLight
        else -> {
            // Logs the unmatched raw style under the xmlscore.measure tag, so each constructed
            // object with an unknown style logs once.
            Logger.get().w("xmlscore.measure", "todo to support barline: "+type)
            BarlineType.None
        }
    }
}
