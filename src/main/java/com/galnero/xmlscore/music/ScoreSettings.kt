/*
 * Mutable score display switches, all on by default except auto fingering; black key color starts
 * null.
 */
package com.galnero.xmlscore.music

data class ScoreSettings(
  var isShowTitle: Boolean = true,
  var isShowComposer: Boolean = true,
  var isShowMetronome: Boolean = true,
  var isShowVersion: Boolean = true,
  var isShowAutoFinger: Boolean = false,
  var blackKeyColor: Int? = null,
) {
}
