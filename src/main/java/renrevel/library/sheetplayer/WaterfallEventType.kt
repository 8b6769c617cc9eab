/*
 * Only one kind exists, so WaterfallNote's ordinal is 0; an entry added before it would shift the
 * ordinal the view compares.
 */
package renrevel.library.sheetplayer

/**
 * The kind of a waterfall event; its ordinal is WaterfallEvent.type as the engine reports it.
 */
enum class WaterfallEventType {
    WaterfallNote
}
