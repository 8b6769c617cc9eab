/*
 * Finishes a lyric download: a null file reports DownloadLyricCcmzError to every live
 * stateCallback entry, and in both cases player.load then receives the original file and the
 * result, even when it is null.
 */
package renrevel.library.sheetplayer

import java.io.File

class LoadCallback(
    private val player: SheetPlayer,
    private val original: File,
    private val initMidi: Boolean,
    private val lang: String
) :
    ((File?) -> Unit) {
    override fun invoke(p1: File?) {
        if (p1 == null) {
            for (weakCallback in player.stateCallback) {
                weakCallback.get()?.onError(
                    EPlayerErrorCode.DownloadLyricCcmzError,
                    "error to download lyric music"
                )
            }
        }
        player.load(original, p1, initMidi, lang)
    }
}
