/*
 * Hands player.frameBitmap0 to the video frame listener, as onFirstVideoFrame when first_frame is
 * true and as onVideoFrame otherwise. When the reference is null, its listener has been cleared,
 * or the bitmap is null, it prints a diagnostic line instead of notifying.
 */
package renrevel.library.sheetplayer

internal inline fun notifyVideoFrame(player: SheetPlayer, first_frame: Boolean) {
    if ((first_frame) && (player.frameBitmap0 != null)) {
        if ((player.videoFrameCallback != null) && (player.videoFrameCallback?.get() != null)) {
            player.videoFrameCallback?.get()?.onFirstVideoFrame(player.frameBitmap0!!)
        }
        else if ((player.videoFrameCallback != null) && (player.videoFrameCallback?.get() == null)) {
            // Reached when the reference is set but get() returns null.
            println("[VideoPlayer] videoFrameCallback is not null, but videoFrameCallback.get() is null, callback failed")
        }
        else if (player.videoFrameCallback == null) {
            println("[VideoPlayer] videoFrameCallback is null, callback failed")
        }
    } else if (player.frameBitmap0 != null) {
        if ((player.videoFrameCallback != null) && (player.videoFrameCallback?.get() != null)) {
            player.videoFrameCallback?.get()?.onVideoFrame(player.frameBitmap0!!)
        }
        else if ((player.videoFrameCallback != null) && (player.videoFrameCallback?.get() == null)) {
            println("[VideoPlayer] videoFrameCallback is not null, but videoFrameCallback.get() is null, callback failed")
        }
        else if (player.videoFrameCallback == null) {
            println("[VideoPlayer] videoFrameCallback is null, callback failed")
        }
    } else {
        println("[VideoPlayer] first_frame=$first_frame, firstBitmap0 is null?")
    }
}
