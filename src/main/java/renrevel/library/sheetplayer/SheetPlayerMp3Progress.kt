/*
 * Works like the lyric progress delivery, but reports to mp3ProgressCallback.
 */
package renrevel.library.sheetplayer

@Suppress("UNUSED")
internal fun SheetPlayer.deliverMp3Progress(
    pos: Int,
    duration: Int,
    state: Int
) {
    mp3ProgressCallback?.get()?.onMp3Progress(
        pos,
        duration,
        EPlayState.values()[state]
    )
}
