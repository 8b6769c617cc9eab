/*
 * Bundles columns and int-keyed note lists; the mutable vars start null or zero until assigned
 * later.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.model.MeasureNote

data class TotalTickItem(
  val mm:Int,
  val cols: List<ItemCol>,
  val sortedNotes: Map<Int, List<MeasureNote>>,
) {
  var notexs: List<NoteX>? = null
  var wxpMeasWidth:Double = 0.0
  var seg:Double = 0.0
}
