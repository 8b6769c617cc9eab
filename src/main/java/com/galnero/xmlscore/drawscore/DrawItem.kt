/*
 * Base for drawable score elements: draw does nothing here, and subclasses render through
 * ScoreRenderer using a DrawParam; an item may belong to one DrawGroup through a weak reference.
 */
package com.galnero.xmlscore.drawscore

import java.lang.ref.WeakReference
import app.logging.ScoreRenderer

/**
 * Base class of music sheet element.
 */
open class DrawItem(color:Int?=null){
    var parent: WeakReference<DrawGroup>? = null
    var color: Int? = color // null means use default color
    var originColor: Int? = color
    var visible = true
    var pageNum : Int = -1
    var lineNum : Int = -1
    open fun draw(canvas: ScoreRenderer, prop:DrawParam){

    }
    /**
     * Detaches from the parent group if that group still exists, and always clears the link.
     */
    fun removeFromParent(){
        val parentPtr = parent
        if(null != parentPtr){
            val parent = parentPtr.get() as DrawGroup?
            if(null!=parent){
                parent.remove(this)
            }
        }
        parent = null
    }
    companion object{
        var defaultColor = 0xFF000000.toInt()
    }
}
