/*
 * Runs the score's layout passes in a fixed order, ending with staff track ids.
 */
package com.galnero.xmlscore.music

import com.galnero.xmlscore.model.MusScoreData

fun MusScoreData.autoLayout(prop: ScoreProp) {
    calJianpuPos(this, prop)
    calPairsPos(this, prop.lineH)
    checkSaxTechs()
    calcLineStaffMargin(this, prop)
    setStaffTrackId()
}
