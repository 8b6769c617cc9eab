/*
 * Serializable beat data defaulting to 4 and 4, with symType derived once from the private sym.
 */
package com.galnero.xmlscore.model

import kotlinx.serialization.Serializable

@Serializable
/**
 * 节拍器数据
 */
data class MusTime(
    var beatu: Int = 4,

    val beats: Int = 4,

    private val sym: String? = null,

    /**
     * 对应的文本
     */
    val text: String? = null,

    val times: List<MusTimeItem>? = null
) {
    /**
     * 由 sym 转换的枚举
     */
    val symType: TimeSymbol? = TimeSymbol.symType(sym)

    /**
     * A decoded beatu of 0 is rewritten to 4, which is why beatu is var.
     */
    init {
        // 为 0 时回退为默认值 4
        if (beatu == 0) beatu = 4
    }
}
