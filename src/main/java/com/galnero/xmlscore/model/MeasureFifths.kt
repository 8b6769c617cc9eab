/*
 * Serializable key signature in fifths, with an optional cancel value and a count fifthsW derived
 * from both.
 */
package com.galnero.xmlscore.model

import kotlin.math.abs
import kotlinx.serialization.Serializable

@Serializable
data class MeasureFifths(
    var fifths: Int = 0,
    var cancel: Int? = null
) {
    private fun getCnt():Int{
        val a = abs(fifths);
        if (cancel !=null) {
            val b = abs(cancel!!);
            // With opposite signs both counts add, so 2 and -3 give 5; otherwise the result is
            // abs(cancel), so 2 and 3 give 3.
            return a + b - (if ((fifths * cancel!!) < 0) 0 else a)
        }
        return a;
    }
    /**
     * Set once at construction, so later changes to fifths or cancel don't update it.
     */
    val fifthsW = getCnt()
}
