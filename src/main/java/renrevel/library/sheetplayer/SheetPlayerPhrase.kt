/*
 * Forwards a phrase's start and end, each given as a measure and an index, together with the
 * enabled track and both id strings, to phraseCallback unchanged.
 */
package renrevel.library.sheetplayer

@Suppress("UNUSED")
internal fun SheetPlayer.deliverPhrase(
    phraseIndex: Int,
    startMeasure: Int,
    startIndex: Int,
    endMeasure: Int,
    endIndex: Int,
    enabledTrack: Int,
    d_ids: String,
    c_ids: String
) {
    phraseCallback?.get()?.onPhrase(
        phraseIndex,
        startMeasure,
        startIndex,
        endMeasure,
        endIndex,
        enabledTrack,
        d_ids,
        c_ids
    )
}
