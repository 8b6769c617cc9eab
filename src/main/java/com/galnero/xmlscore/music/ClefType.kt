/*
 * Lists clef kinds and maps a clef name string to one, falling back to None, with an error log,
 * when the name matches no constant.
 */
package com.galnero.xmlscore.music

import app.logging.Logger

enum class ClefType {
    None,
    Treble,
    Treble1,
    Bass,
    Bass3,
    Bass2,
    Bass1,
    Bass8va,
    Bass8vb,
    Bass15va,
    Bass15vb,
    TAB,
    Percussion,
    Treble8vb,
    Treble8va,
    Treble15vb,
    Treble15va,
    Alto,
    UpAlto,
    DownDownAlto,
    DownAlto,
    UpUpAlto
    ;

    companion object {
        /**
         * valueOf needs the exact, case-sensitive constant name: "Treble8va" resolves, while
         * "treble" logs an error and returns None.
         */
        fun clef(type: String): ClefType {
            val qq: ClefType
            try {
                qq = ClefType.valueOf(type)
            } catch (e: Exception) {
                Logger.instance.e("xmlScore", "Error, unknown clef ${type}")
                return ClefType.None
            }
            return qq
        }
    }
}
