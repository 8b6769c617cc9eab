package renrevel.library.sheetplayer

import kotlinx.coroutines.delay

private suspend fun SheetPlayerView.notifyCursorClickCallbackAfterDelay() {
    delay(50)
    clickCallback?.let {
        it.get()?.sheetPlayerViewClicked()
    }
}
