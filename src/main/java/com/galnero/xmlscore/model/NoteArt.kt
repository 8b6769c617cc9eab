/*
 * Serializable record of one note marking, with mutable x and y for placement and its kind and
 * line style resolved once from strings.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NoteArt(
    val type: String = "",
    var x: Double = 0.0,
    var y: Double = 0.0,
    val hide: Boolean? = null,
    val up: Boolean = false,
    val lineshape: String? = null,
    private val linetype: String = "solid",
    @SerialName("val")
    val value: Int? = null,
    val alternate: Boolean = false,
    val line: Int? = null,
    val down: Boolean? = null,
    // 上方跨線
    val line1: Int? = null,
    // 下方跨線
    val line2: Int? = null,
    val staff1: Int? = null,
    val staff2: Int? = null,
    val marks: List<NoteAccidentalMark>? = null,
    val mlong: Boolean? = null,
    val mtype: String? = null,
    // 文字註解
    val text: String? = null,
) {
    /**
     * Declared outside the constructor, so data-class equals, hashCode and copy ignore it, and a
     * copy starts with false.
     */
    var autoAdded: Boolean = false

    /**
     * Computed at construction from the immutable type, so it cannot drift from it.
     */
    val artType: ArtType = ArtType.artType(type)
    val lineType: LineType = LineType.lineType(linetype)

    var jpArtY: Double? = null
}
