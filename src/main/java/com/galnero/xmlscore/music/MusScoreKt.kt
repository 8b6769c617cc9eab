/*
 * Builds the id strings for measures, tracks, note parts and backgrounds, each by adding a fixed
 * prefix or suffix to a measure number or note id.
 */
package com.galnero.xmlscore.music

fun measRectId(meas: Int) = "meas_$meas"
fun measGroupId(meas: Int) = "meas_group_$meas"
fun measBgGroupId(meas: Int) = "meas_bg_group_$meas"
fun trackId(meas: Int) = "track_$meas"
fun trackIds(meas: Int) = listOf(trackId(meas))
fun getBelongNote(id: String) = "${id}_belongNote"
const val restNoteId = "restNoteId"
const val moreLineSuffix = "_moreline"
fun getStemId(id: String) = "${id}$stemSuffix"
fun getNoteFingerId(id: String) = "$noteFingerPrefix$id"
const val stemSuffix = "_stem"
const val graceId = "grace"
const val tieEndId = "tieEndId"
const val noteFingerPrefix = "finger_"
/**
 * A null id is templated as the text null, giving null_head.
 */
fun getHead(id: String?) = "${id}_head"
fun getMoreLineId(id: String?) = "${id}$moreLineSuffix"
val fivelineBgRectId = "fiveline_bgrect"//五线的背景
