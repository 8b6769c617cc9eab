package com.galnero.xmlscore.model

import app.logging.Logger

enum class LineType {
    solid,
    dashed,
    dotted,
    wavy;

    companion object {
        // Falls back to solid for names that are not known
        fun lineType(type: String): LineType {
            return try {
                // valueOf matches constant names exactly and case-sensitively, so a name like
                // "Solid" also falls back.
                valueOf(type)
            } catch (e: Exception) {
                Logger.instance().e("xmlscore.measure", "Error, unknown line type: $type")
                solid
            }
        }
    }
}
