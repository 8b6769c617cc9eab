/*
 * Serializable container pairing a version number with a list of DrawData drawings.
 */
package com.galnero.xmlscore.drawscore

import kotlinx.serialization.Serializable

@Serializable
data class DrawDataList(val ver: Int, val list: MutableList<DrawData>)
