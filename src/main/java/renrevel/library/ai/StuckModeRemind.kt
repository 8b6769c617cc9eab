/*
 * Unlike the static variant, this runs no list or star-number check, and the map passed on may be
 * null.
 */
package renrevel.library.ai

import java.util.HashMap

fun Ai.stuckModeRemind(
    map: HashMap<Int, Int>?,
    originalStarNum: Int,
    cursorMeasureNum: Int,
    cursorNote: Int
) {
    aiCallback?.get()?.onStuckModeRemind(map)
    //设置滚动和光标
    sheetView?.get()
        ?.onStuckModeRemind(originalStarNum, cursorMeasureNum, cursorNote)
}
