/*
 * Forwards the sentence index, slice index, start, length and duration to lyricsCallback
 * unchanged.
 */
package renrevel.library.sheetplayer

@Suppress("UNUSED")
internal fun SheetPlayer.deliverLyricsSlice(
    sentenceIndex: Int,
    sliceIndex: Int,
    start: Int,
    len: Int,
    duration: Int
){
    lyricsCallback?.get()?.onLyricsSlice(
        sentenceIndex,
        sliceIndex,
        start,
        len,
        duration
    )
}
