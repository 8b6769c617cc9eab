package com.galnero.xmlscore.model

/**
 * Names equal the JSON group symbols, which MusGroup looks up with valueOf.
 */
enum class GroupType { none, brace, line, bracket, square }
