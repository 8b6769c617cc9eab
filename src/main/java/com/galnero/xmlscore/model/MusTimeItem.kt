package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

/**
 * @param beatu 节拍分母 4 4 3 8
 * @param beats 节拍分子 4 2 3 6
 * @param sym 时间特定符号,如公共时间等 common/cut
 */
@Serializable data class MusTimeItem(
    var beatu: Int = 4, val beats: Int = 4,private val sym: String? = null, ){
    var symType: TimeSymbol? = TimeSymbol.symType(sym)

    init {
        // A zero denominator falls back to the default 4; negative values pass through unchanged.
        if (beatu == 0) beatu = 4
    }
}
