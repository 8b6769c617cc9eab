/*
 * Serializable score page record: x, y and matrix may be null, while w, h, l1 and ls are required.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

/**
 * Private src still round-trips through serialization.
 */
@Serializable
/**
 * mxl页面
 */
data class MusScorePage(private val src: String, val x:Double?, val y:Double?, val w:Double,
                        val h: Double,
                        val l1: Int,
                        val ls: Int,
                        /**
                         * 矩阵
                         */
                        val matrix: List<Float>?)
