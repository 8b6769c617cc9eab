package com.galnero.xmlscore.util

/**
 * Platform-free rectangle, as util.Color is a platform-free colour.
 */
data class Rect(val left: Int, val top: Int, val right: Int, val bottom: Int)
