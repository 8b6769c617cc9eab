/*
 * Groups drawing items so they are drawn together with a shared offset and color. Groups can nest,
 * forming the tree that draw walks and dumpDrawGroups prints.
 */
package com.galnero.xmlscore.drawscore

import java.lang.ref.WeakReference
import app.logging.ScoreRenderer

//-------------------------------------------------------------------------------
///      @brief  Draw group
//-------------------------------------------------------------------------------
open class DrawGroup(var baseX: Double, var baseY: Double, val name: String) : DrawItem()
{
    var offsetX = 0.0
    var offsetY = 0.0
    var items = mutableListOf<DrawItem>()

    internal fun add(item: DrawItem, offset: Int? = null)
    {
        // With an offset, the item is inserted at that index, which must lie within 0..items.size.
        if  (offset != null) items.add(offset, item)
        else items.add(item)
        // Each child gets a weak back-reference to this group as its parent.
        item.parent = WeakReference(this)
    }

    fun remove(item: DrawItem) { items.remove(item) }

    fun clear() { items.clear() }

    override fun draw(canvas: ScoreRenderer, prop: DrawParam)
    {
        super.draw(canvas, prop)

        val copyItems = items.toList()  // iterate over a snapshot of the items
        // Positions accumulate down the tree: a group at baseY 40 with offsetY 0, inside a parent
        // at baseY 100, draws its children from 140. The group's own color, if set, replaces the
        // inherited one.
        var param = prop.copy (
            baseX = prop.baseX + baseX + offsetX,
            baseY = prop.baseY + baseY + offsetY,
            baseColor = color ?: prop.baseColor
        )
        copyItems.forEach { p ->
            if (p.visible) p.draw(canvas, param)
        }
    }

    // output all items in json format
    fun dumpDrawGroups(): String
    {
        var dump = "{\"group\": \"$name\","

        if (color != null) dump += """
            "color": $color,
            """.trimIndent()

        dump += "\"items\": [\n"
        items.forEachIndexed { i, g ->
            dump += when (g)
            {
                is DrawGroup -> g.dumpDrawGroups()
                is DrawItemText -> "{\"textItem\": \"${g.text}\"}"
                is DrawItemRect -> "{\"rectItem\": \"${g.pos}\"}"
                else -> "{\"otherItem\": \"${g}\"}"
            }

            // A comma separates items, and none follows the last.
            if (i < items.size - 1) dump += ","
        }
        dump += "]}"
        return dump
    }
}
