/*
 * Serializable staff settings: a hide flag and an optional line count.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
data class StaffDetails(val hide: Boolean = false, val lines: Int? = null)
