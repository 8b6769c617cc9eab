/*
 * Relays a playback's upload progress, as current and total counts plus a percent, to the callback
 * when one is available.
 */
package renrevel.library.ai

fun uploadProgressOnCallback(
    ai: Ai,
    playbackId: Long,
    ulnow: Int,
    ultotal: Int,
    percent: Float
) {
    val callback: IAiCallback? = ai.aiCallback?.get()
    if (callback != null) {
        callback.onUploadProgress(playbackId, ulnow, ultotal, percent)
    }
}
