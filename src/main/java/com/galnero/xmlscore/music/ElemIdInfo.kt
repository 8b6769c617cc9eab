/*
 * Identifies an element by part index, mm and an optional measureIdx.
 */
package com.galnero.xmlscore.music

data class ElemIdInfo(val partIndex: Int, val mm: Int, val measureIdx: Int?)
