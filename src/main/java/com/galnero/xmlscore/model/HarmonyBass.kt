/*
 * Serializable record of step, alter and oct, defaulting to empty and zero; only oct is read-only.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
data class HarmonyBass(
    var step: String = "",
    var alter: Int = 0,
    val oct: Int = 0
)
