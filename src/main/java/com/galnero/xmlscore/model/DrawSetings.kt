/*
 * Serializable holder of four optional Double values, all null by default; only staffW can be
 * reassigned.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
data class DrawSetings(
    val stemW:Double? = null,
    val lbarW:Double? = null,
    val hbarW:Double? = null,
    var staffW:Double?=null
)
