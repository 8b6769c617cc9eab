/*
 * Pairs a tick with two x positions, x and jpx.
 */
package com.galnero.xmlscore.music

data class NoteX(val tick: Int, val x: Double, val jpx: Double)
