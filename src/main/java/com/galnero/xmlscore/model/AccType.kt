/*
 * Models accidentals, each with a semitone alteration; cautionary entries mirror their plain
 * twins, and unknown names are logged and fall back to None.
 */
package com.galnero.xmlscore.model

import app.logging.Logger

enum class AccType {
    None, Normal, Sharp, Flat, Natural, DoubleFlat, DoubleSharp, TripleSharp, TripleFlat,
    //below is cautionary
    Sharp_Caution, Flat_Caution, Natural_Caution, DoubleSharp_Caution, DoubleFlat_Caution;

    /**
     * None, Normal, TripleSharp and TripleFlat give null; for example, DoubleFlat_Caution gives
     * -2.
     */
    fun alter(): Int? {
        return when (this) {
            Natural_Caution, Natural -> 0
            Sharp_Caution, Sharp -> 1
            Flat_Caution, Flat -> -1
            DoubleSharp_Caution, DoubleSharp -> 2
            DoubleFlat_Caution, DoubleFlat -> -2
            else -> null
        }
    }

    /**
     * Relies on the caution entries being declared last, so new plain entries must go before
     * Sharp_Caution.
     */
    fun isCaution(): Boolean {
        return ordinal >= Sharp_Caution.ordinal
    }

    companion object {
        fun accType(acc: String): AccType {
            return try {
                AccType.valueOf(acc)
            } catch (e: Exception) {
                Logger.getInstance().e("xmlScore", "unknown acc type $acc")
                None
            }
        }
    }
}
