/*
 * Serializable stroke holding a zoom, a stroke width, an optional color and its items in one
 * string.
 */
package com.galnero.xmlscore.drawscore

import kotlinx.serialization.Serializable

@Serializable
data class DrawDataPath(val zoom: Double, val strokeWidth: Double = 1.0,
                        var color: Int? = null,
                        var items: String,
)
