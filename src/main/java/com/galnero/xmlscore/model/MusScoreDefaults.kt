/*
 * Serializable score defaults; lines stays null when the JSON gives none.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
data class MusScoreDefaults(val lines: DrawSetings? = null)
