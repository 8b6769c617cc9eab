/*
 * Serializable record of one drawing: a version, its stroke paths, optional creation time, a mode
 * and a line height.
 */
package com.galnero.xmlscore.drawscore

import kotlinx.serialization.Serializable

@Serializable
data class DrawData(
                  val ver: Int ,
                  val paths: MutableList<DrawDataPath>,
                  val createTime: String? = null,
                    var scoreMode:Int = 0,
                  val lineH:Double = 10.0){ }
