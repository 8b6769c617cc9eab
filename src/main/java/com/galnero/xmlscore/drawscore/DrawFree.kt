/*
 * Keeps a freehand drawing layer over the score. Pen touches become strokes and eraser touches
 * remove strokes from _headDrawGroup, and each change is recorded in operationList, which undo and
 * redo walk with curOperationIdx. Drawings are stored per score mode in drawDataList:
 * setDrawingData parses JSON and rebuilds the group, and getDrawingData writes the group back as
 * compact path strings. Every change ends in setUndoRedoState, which refreshes the flags and fires
 * onChangeState.
 */
package com.galnero.xmlscore.drawscore

import app.logging.Logger
import com.galnero.xmlscore.view.IScoreView
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.math.roundToInt

class DrawFree
{
    var drawDataList: DrawDataList? = null
    var onChangeState: (() -> Unit)? = null

    var curColor = 0xFFFF0000.toInt()  // opaque red
    var lineWidth = 1.0
    var lineH = 10.0
    var canUndo: Boolean = false
    var canRedo: Boolean = false
    var canClear: Boolean = false
    // Switching mode discards the undo history and loads the stored drawing for the new mode, if
    // there is one.
    var scoreMode: Int = IScoreView.ScoreMode.Stave.ordinal
        set(value) {
            field = value
            operationList.clear()
            curOperationIdx = -1
            reloadDrawingData()
        }

    val param = DrawParam(0.0, 0.0, null, 1.0, 1.0, lineH)
    var drawingTool = IScoreView.DrawingTool.Pen

    val _headDrawGroup = DrawGroup(0.0,0.0, "base")

    // Holds the points of the stroke being drawn. moveTo replaces this list and lineTo appends to
    // it, and the stroke's DrawItemPaths holds the same list, so new points show up in that item.
    private var pathItems: MutableList<PathItem>? = null

    // Index of the last applied operation. A value of -1 means there is nothing to undo, and the
    // entries after it form the redo tail.
    private var curOperationIdx = -1
    private val operationList = mutableListOf<DrawOpr>()

    fun touchDown(x: Double, y: Double) {
        // Only the pen reacts to touch-down; the eraser acts on move and up.
        if (drawingTool == IScoreView.DrawingTool.Pen) moveTo(x, y)
    }

    fun touchMove(x: Double, y: Double) {
        if (drawingTool == IScoreView.DrawingTool.Pen) lineTo(x, y)
        else if (drawingTool == IScoreView.DrawingTool.Eraser) erase(x, y)
    }

    fun touchUp(x: Double, y: Double) {
        if (drawingTool == IScoreView.DrawingTool.Pen) lineTo(x, y)
        else if (drawingTool == IScoreView.DrawingTool.Eraser) erase(x, y)
    }

    private fun addOperation(opr: Opr, list: List<DrawItem>) {
        // Recording a new operation drops the redo tail. With 5 operations and index 2, the
        // entries at 3 and 4 are removed and the new operation lands at 3.
        if (curOperationIdx < operationList.size - 1) {
            for (i in curOperationIdx+1 until operationList.size) operationList.removeLast()
        }

        operationList.add(DrawOpr(opr, list))
        curOperationIdx = operationList.size - 1
    }

    fun undo(): Boolean {
        if (curOperationIdx < 0) return false

        val opr = operationList[curOperationIdx]
        when (opr.opr) {
            Opr.Draw -> {
                // Undo reverses the operation: a drawn stroke is removed, while erased or cleared
                // items are added back.
                _headDrawGroup.items.removeAll(opr.params)
            }

            Opr.Erase, Opr.ClearAll -> {
                _headDrawGroup.items.addAll(opr.params)
            }

            else -> {}
        }

        curOperationIdx--
        setUndoRedoState()
        return true
    }

    fun redo(): Boolean {
        if (curOperationIdx >= operationList.size - 1) return false

        curOperationIdx++
        val opr = operationList[curOperationIdx]
        when (opr.opr) {
            Opr.Draw -> {
                _headDrawGroup.items.addAll(opr.params)
            }

            Opr.Erase -> {
                _headDrawGroup.items.removeAll(opr.params)
            }

            Opr.ClearAll -> {
                // Redoing a clear empties the current list in place, while the saved operation
                // keeps its own list of items.
                _headDrawGroup.items.clear()
            }

            else -> {}
        }

        setUndoRedoState()
        return true
    }

    private fun setUndoRedoState() {
        canUndo = curOperationIdx >= 0
        canRedo = curOperationIdx < operationList.size - 1
        canClear = _headDrawGroup.items.isNotEmpty()

        onChangeState?.invoke()
    }

    fun clearDrawingData() {
        if (_headDrawGroup.items.isEmpty()) return

        // The operation keeps the current list object. For that reason the group gets a fresh list
        // instead of being cleared in place, which would also empty the saved items.
        addOperation(Opr.ClearAll, _headDrawGroup.items)
        _headDrawGroup.items = mutableListOf()

        setUndoRedoState()
    }

    private fun reloadDrawingData() {
        _headDrawGroup.items.clear()

        val drawData = drawDataList?.list?.firstOrNull { it.scoreMode == scoreMode } ?: run {
            setUndoRedoState()
            return
        }


        drawData.paths.forEach { path ->
            val pathItems = mutableListOf<PathItem>()
            // Each path is stored as segments separated by ';'. Each segment is a type name
            // followed by space-separated numbers, e.g. "M 10 20;L 15 22;". The empty piece after
            // the trailing ';' is skipped.
            val pathList = path.items.split(";")

            pathList.forEach { pathItem ->
                if (pathItem.isEmpty()) return@forEach

                val pathItemList: List<String> = pathItem.split(" ")
                var type = PathItem.Type.M
                val params = mutableListOf<Double>()

                var i = 0
                pathItemList.forEach {
                    if (i++ == 0) {
                        // The first token is the type. An unknown name is logged and read as M.
                        type = try {
                            PathItem.Type.valueOf(it)
                        } catch (e: Exception) {
                            Logger.instance().error("xmlscore", "Error, unknown path type: $it")
                            PathItem.Type.M
                        }
                    } else
                        params.add(it.toDouble())
                }

                pathItems.add(PathItem(type, params))
            }

            val paths = DrawItemPaths(
                0.0,0.0, pathItems = pathItems
            )
            paths.zoom = path.zoom
            paths.color = path.color
            paths.strokeWidth = path.strokeWidth

            _headDrawGroup.add(paths)
        }

        val drawDataJson = _headDrawGroup.items.size.toString()
        Logger.instance().info("xmlscore", "reloadDrawingData drawing data ($drawDataJson) scoreMode:($scoreMode) drawDataList:(${drawDataList!!.list!!.size})")

        setUndoRedoState()
    }

    fun getDrawingData(): String {
        val json = Json {
            isLenient = true
        }

        if (drawDataList == null) {
            drawDataList = DrawDataList(1, mutableListOf())
        }

        // Finds or creates the entry for the current mode, so saving always writes into
        // drawDataList under scoreMode.
        val drawData = drawDataList?.list?.firstOrNull { it.scoreMode == scoreMode } ?:
            DrawData(1, mutableListOf(), "", scoreMode, lineH).also {
                drawDataList?.list?.add(it)
            }

        drawData.paths.clear()

        _headDrawGroup.items.forEach { item ->
            if (item is DrawItemPaths) {
                var paths = ""
                item.pathItems.forEach { pathItem ->
                    var path = "${pathItem.type} "

                    var i = 0
                    pathItem.params.forEach {
                        // Coordinates are rounded to whole numbers, so 12.6 is saved as 13 and
                        // reloads as 13.0.
                        path += "${it.roundToInt()}"  // more smaller size
                        if (i++ < pathItem.params.size-1)
                            path += " "
                    }
                    paths += "${path};"
                }

                val path = DrawDataPath(
                    zoom = item.zoom, strokeWidth = item.strokeWidth, color = item.color, items = paths)

                drawData.paths.add(path)
            }
        }

        val drawingDataJson = json.encodeToString(drawDataList!!)

        Logger.instance().info("xmlscore", "get drawing data(${drawingDataJson.length}Byte) " +
            "items:(${_headDrawGroup.items.size}) scoreMode:($scoreMode) drawDataList:(${drawDataList!!.list!!.size})")

        return drawingDataJson
    }

    fun setDrawingData(jsonStr: String) {
        _headDrawGroup.items.clear()
        operationList.clear()
        curOperationIdx = -1

        val json = Json {
            isLenient = true
        }

        try {
            drawDataList = json.decodeFromString<DrawDataList>(jsonStr)
        } catch (e: Exception) {
            // Falls back to a single DrawData object, which is wrapped in a new list and given
            // score mode 1.
            try {
                val data = json.decodeFromString<DrawData>(jsonStr)
                data.scoreMode = 1
                drawDataList = DrawDataList(0, mutableListOf(data))
            } catch (e: Exception) {
                Logger.instance().info("xmlscore","error, cannot read json")
                // If neither form parses, the group and history are already empty and drawDataList
                // keeps its previous value.
                return
            }
        }

        reloadDrawingData()

        Logger.instance().info("xmlscore", "set drawing data(${jsonStr.length}Byte) items:(${_headDrawGroup.items.size}) " +
                "scoreMode:($scoreMode) drawDataList:(${drawDataList!!.list!!.size})")
    }

    private fun moveTo(x: Double, y: Double) {
        val newPathItem = PathItem(PathItem.Type.M, listOf(x, y))
        pathItems = mutableListOf(newPathItem)

        val paths = DrawItemPaths(0.0,0.0, pathItems = pathItems!!)
        paths.color = curColor
        paths.strokeWidth = lineWidth

        _headDrawGroup.add(paths)

        // The stroke is recorded as soon as it starts. Later lineTo points extend the same item,
        // so one undo removes the whole stroke.
        addOperation(Opr.Draw, listOf(paths))
        setUndoRedoState()
    }

    private fun lineTo(x: Double, y: Double) {
        pathItems?.add(PathItem(PathItem.Type.L, listOf(x, y)))
    }

    private fun erase(x: Double, y: Double) {
        val limit = 10
        var eraseFlag = false
        _headDrawGroup.items.forEach { item ->
            if (item is DrawItemPaths) {
                item.pathItems.forEach {
                    // Hit test: a point counts if it lies within 10 units of the touch on both
                    // axes, e.g. a touch at (100, 50) hits the point (108, 45).
                    if (x - limit <= it.params[0] && it.params[0] <= x + limit) {
                        if (y - limit <= it.params[1] && it.params[1] <= y + limit) {
                            _headDrawGroup.items.remove(item)
                            eraseFlag = true
                        }
                    }
                    if (eraseFlag) return@forEach
                }
            }
            // Each call removes and records only the first path that is hit.
            if (eraseFlag) {
                addOperation(Opr.Erase, listOf(item))
                setUndoRedoState()
                return
            }
        }
    }
}
