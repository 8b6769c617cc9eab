package com.galnero.xmlscore.drawscore

/**
 * Kinds of free-hand drawing steps kept for undo and redo.
 */
enum class Opr { Draw, Erase, ClearAll }
