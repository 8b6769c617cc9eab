/*
 * Serializable image box with position and size; imgFile keeps src after its last slash, e.g.
 * "a/b.png" gives "b.png".
 */
package com.galnero.xmlscore.model

/*
* image 对象
* */
@kotlinx.serialization.Serializable
data class StaffImg(
    private val src:String,
    val x: Double,
    val y: Double,
    val w: Double,
    val h: Double,
) {
    val imgFile:String = src.substringAfterLast("/")
}
