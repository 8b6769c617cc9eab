/*
 * Forwards a sentence index to lyricsCallback when get() yields one.
 */
package renrevel.library.sheetplayer

@Suppress("UNUSED")
internal fun SheetPlayer.deliverLyricsSentence(sentenceIndex: Int){
    lyricsCallback?.get()?.onLyricsSentence(sentenceIndex)
}
