/*
 * Waits 50 ms, then notifies the click callback if its referent still exists.
 */
package renrevel.library.sheetplayer

import kotlinx.coroutines.delay

internal suspend fun SheetPlayerView.notifyClickCallbackAfterDelay() {
    delay(50)
    clickCallback?.let {
        it.get()?.sheetPlayerViewClicked()
    }
}
