/*
 * Notifies the callback of a static stuck-mode reminder first, then moves the sheet view only
 * under the check below.
 */
package renrevel.library.ai

import java.util.HashMap

fun Ai.staticStuckModeRemind(
    originalStarNum: Int,
    map: HashMap<Int, Int>, matchedOrWrong: Int,
    list: Int,
    cursorMeasureNum: Int,
    cursorNote: Int,
) {
    aiCallback?.get()?.onStaticStuckModeRemind(originalStarNum, map, matchedOrWrong)

    // The view moves only when list is positive and originalStarNum is non-negative, so list 0
    // skips it.
    if (list > 0 && originalStarNum >= 0) {
        //设置滚动和光标
        sheetView?.get()?.onStuckModeRemind(originalStarNum, cursorMeasureNum, cursorNote)
    }
}
