package renrevel.library.ai

import renrevel.library.sheetplayer.SheetPlayerView

// Helper class for applying loop AB to the sheet view and notifying it
internal class LoopABNotifier(
    private val ai: Ai,
    private val startMeasure: Int,
    private val enabledTrack: Int,
    private val startIndex: Int,
    private val endMeasure: Int,
    private val endIndex: Int
) {
    /**
     * Both branches set enabledTrack: after loopABOff when turning off, before the range when
     * turning on. View calls are skipped unless the view is a SheetPlayerView.
     */
    operator fun invoke() {
        // A negative start measure turns loop AB off
        if (this.startMeasure < 0) {
            (ai.sheetView?.get() as? SheetPlayerView)?.loopABOff()
            (ai.sheetView?.get() as? SheetPlayerView)?.enabledTrack = this.enabledTrack
        } else {
            (ai.sheetView?.get() as? SheetPlayerView)?.enabledTrack =
                this.enabledTrack
            (ai.sheetView?.get() as? SheetPlayerView)?.loopABMeasureAndIndex(
                this.startMeasure, this.startIndex,
                this.endMeasure, this.endIndex
            )
        }
        // Fires in both cases with the raw values, including a negative start measure, in the
        // callback's order: track, A and B measures, then A and B indexes.
        ai.aiCallback?.get()
            ?.onMessyChangeLoopAB(
                this.enabledTrack,
                this.startMeasure,
                this.endMeasure,
                this.startIndex,
                this.endIndex
            )
    }
}
