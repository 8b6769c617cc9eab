package renrevel.library.sheetplayer

/**
 * Codes up to 100 must be valid ENotifyEventType ordinals, or the indexing throws.
 */
@Suppress("UNUSED")
internal fun SheetPlayer.deliverNotifyEvent(eventType: Int) {
    // Event codes above 100 are metronome ticks rather than ENotifyEventType values
    if (eventType > 100) notifyEventCallback?.get()?.onNotifyMetronome(eventType)
    else notifyEventCallback?.get()?.onNotifyEvent(ENotifyEventType.values()[eventType])
}
