/*
 * Time-signature symbol kinds, which symType parses from text without throwing.
 */
package com.galnero.xmlscore.model

import app.logging.Logger

enum class TimeSymbol{

    common,//C 普通
    cut,//断拍[φ]
    single_number,//单拍
    note,//[n=♩]
    dotted_note,//[n=♩.]
    normal;
    companion object{
        /**
         * Null input gives null. "single-number" and "dotted-note" map to their underscore
         * constants. Any other string must match a constant name exactly, otherwise the lookup's
         * exception is logged and null returned.
         */
        fun symType(s:String?): TimeSymbol? {
            return try {
                if(s == null) null else when(s) {
                    "single-number" -> single_number
                    "dotted-note" ->dotted_note
                    else -> valueOf(s)
                }
            } catch (e: Exception) {
                Logger.getInstance().e("xmlscore.measure", "unknown pair type $s")
                null
            }

        }
    }
}
