/*
 * Hands one playback's zip download result unchanged to the registered callback: its URL, status
 * code, five component scores and the total score; nothing is sent when no callback is available.
 */
package renrevel.library.ai

fun playbackZipDownloadOnCallback(
    ai: Ai,
    playbackId: Long,
    zipUrl: String,
    code: Int,
    rythmScore: Int,
    accuracyScore: Int,
    speedScore: Int,
    smoothnessScore: Int,
    completenessScore: Int,
    totalScore: Int
) {
    val callback: IAiCallback? = ai.aiCallback?.get()
    if (callback != null) {
        callback.onPlaybackZipDownloadResult(playbackId, zipUrl, code, rythmScore, accuracyScore, speedScore, smoothnessScore, completenessScore, totalScore)
    }
}
