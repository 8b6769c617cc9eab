package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

/// Metronome/text-tempo item.
@Serializable
data class MetronomeTextItem(
    val text: String? = null,
    val note: Int? = null,
    val dots: Int? = null,
    val swing: Boolean? = null,
    val fontSize: Double? = null,
)
