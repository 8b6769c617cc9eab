/*
 * Holds a name and integer value together with a MusRect position.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.model.MusRect

data class ScoreButton(val name:String, val value:Int, val pos:MusRect)
