/*
 * Bundles an array of waterfall events with a current time and a gap time.
 */
package renrevel.library.sheetplayer

data class WaterfallData(
        val events: Array<WaterfallEvent>,
        var currentTime: Int,
        var gapTime: Int)
