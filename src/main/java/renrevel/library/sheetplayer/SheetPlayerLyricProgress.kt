/*
 * Forwards the lyric position and duration to lyricProgressCallback, using state as an EPlayState
 * ordinal.
 */
package renrevel.library.sheetplayer

@Suppress("UNUSED")
internal fun SheetPlayer.deliverLyricProgress(
    pos: Int,
    duration: Int,
    state: Int
) {
    lyricProgressCallback?.get()?.onLyricProgress(
        pos,
        duration,
        EPlayState.values()[state]
    )
}
