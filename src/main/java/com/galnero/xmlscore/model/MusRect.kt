package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

/**
 * A rectangle in score units: the JSON page and every laid-out area (pages, lines, measures).
 */
@Serializable
data class MusRect(var x: Double = 0.0, var y: Double = 0.0, var w: Double = 0.0, var h: Double = 0.0)
