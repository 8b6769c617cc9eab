/*
 * Hands frameBitmap1 to the object returned by videoFrameCallback's get(). It calls
 * onFirstVideoFrame when firstFrame is true and onVideoFrame otherwise. When the bitmap, the
 * callback or its get() result is missing, it prints a diagnostic and delivers nothing.
 */
package renrevel.library.sheetplayer

@Suppress("UNUSED")
internal fun SheetPlayer.deliverDemoVideoFrame(firstFrame: Boolean){
    if (firstFrame && frameBitmap1 != null) {
        if (videoFrameCallback != null && videoFrameCallback?.get() != null) {
            videoFrameCallback?.get()?.onFirstVideoFrame(frameBitmap1!!)
        } else if (videoFrameCallback != null && videoFrameCallback?.get() == null){
            println("[VideoPlayer] videoFrameCallback is not null, but videoFrameCallback.get() is null, callback failed")
        } else if (videoFrameCallback == null){
            println("[VideoPlayer] videoFrameCallback is null, callback failed")
        }
    } else if (frameBitmap1 != null) {
        if (videoFrameCallback != null && videoFrameCallback?.get() != null) {
            videoFrameCallback?.get()?.onVideoFrame(frameBitmap1!!)
        } else if (videoFrameCallback != null && videoFrameCallback?.get() == null){
            println("[VideoPlayer] videoFrameCallback is not null, but videoFrameCallback.get() is null, callback failed")
        } else if (videoFrameCallback == null){
            println("[VideoPlayer] videoFrameCallback is null, callback failed")
        }
    } else {
        // This branch runs whenever frameBitmap1 is null, whatever firstFrame is, and no callback
        // is invoked.
        println("[VideoPlayer] first_frame=$firstFrame, frameBitmap1 is null?")
    }
}
