/*
 * Tells the attached sheet view which track the engine has enabled.
 */
package renrevel.library.ai

/**
 * 切換啟用軌道
 */
internal suspend fun Ai.nativePlaybackTrackOnCallback(enabledTrack: Int) {
    sheetView?.get()?.setEnabledTrack(enabledTrack)
}
