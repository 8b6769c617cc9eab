package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
data class MeasureHarmony(
    var x: Double = 0.0,  // 和弦符号位置 X
    var y: Double = 0.0,  // 和弦符号位置 Y
    val staff: Int? = null,
    val tick: Int? = null,
    val root: HarmonyRoot = HarmonyRoot(),
    val kind: HarmonyKind = HarmonyKind(),
    val degree: HarmonyDegree? = null,
    val bass: HarmonyBass? = null,
) {
    // Position at construction time; serialized but not part of equals/copy
    val origX: Double = x
    /**
     * x and y are mutable, so these keep the first values; copy() reseeds them from the current x
     * and y.
     */
    val origY: Double = y
}
