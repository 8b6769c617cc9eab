/*
 * stemType matches names case-sensitively. So stemType("down", true) gives down, while "Up" or
 * null falls back to the flag: up when true, down when false.
 */
package com.galnero.xmlscore.model

enum class StemType {
    up, down;

    companion object {
        /**
         * The JSON type names the direction; any other type follows the up flag.
         */
        fun stemType(type: String?, up: Boolean): StemType =
            entries.firstOrNull { it.name == type } ?: if (up) StemType.up else down
    }
}
