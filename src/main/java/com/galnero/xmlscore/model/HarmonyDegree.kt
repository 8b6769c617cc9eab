/*
 * Immutable serializable record of value, alter and type, defaulting to zero, zero and an empty
 * string.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
data class HarmonyDegree(
    val value: Int = 0,
    val alter: Int = 0,
    val type: String = ""
)
