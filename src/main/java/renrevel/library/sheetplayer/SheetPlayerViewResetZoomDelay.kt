/*
 * After 500 ms, clears the stored zoom data and resets userInTouchUp to false.
 */
package renrevel.library.sheetplayer

import kotlinx.coroutines.delay

internal suspend fun SheetPlayerView.resetZoomAfterDelay() {
    delay(500)
    scoreState.zoomData.clear()
    userInTouchUp = false
}
