/*
 * Holds a harmony kind for kotlinx serialization: a type string, empty by default, and optional
 * text.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
data class HarmonyKind(
    val type: String = "",
    val text: String? = null // 扩展文本 (可选)
)
