/*
 * Converts a pair-type name into a PairType constant, logging and returning None when the name
 * matches nothing.
 */
package com.galnero.xmlscore.model

import app.logging.Logger

enum class PairType {
    None,
    line,
    shift, wedge, bracket, dashes, slur, tied, tuplet,
    slide, tremolo,
    wavyLine,
    glissando;

    companion object {
        fun pairType(type: String): PairType {
            val t = try {
                when{
                    // The hyphenated name can't match a Kotlin constant, so it is mapped before
                    // valueOf, which throws on unknown names.
                    type=="wavy-line" -> PairType.wavyLine
                    else -> PairType.valueOf(type)
                }
            } catch (e: Exception) {
                Logger.getInstance().e("xmlscore.measure", "unknown pair type $type")
                PairType.None
            }
            return t
        }
    }
}
