/*
 * Holds a harmony root for kotlinx serialization: a mutable step string, empty by default, and an
 * optional integer alter.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
data class HarmonyRoot(
    var step: String = "",
    var alter: Int? = null
)
