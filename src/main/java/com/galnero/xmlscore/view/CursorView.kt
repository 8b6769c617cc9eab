/*
 * Cursor setters: colour alone, or type with colour; either colour may be null.
 */
package com.galnero.xmlscore.view

/**
 * The score view's cursor, as the view base sets its look.
 */
interface CursorView {
    fun setCursorColor(typedColor: Int?)
    fun setCursorType(type: IScoreView.CursorType, typedColor: Int?)
}
