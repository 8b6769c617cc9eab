/*
 * Logs the trial end, then passes the measure count to any present callback.
 */
package renrevel.library.ai

fun trialEndOnCallback(ai: Ai, measureCount: Int) {
    ai.log("[Ai] jdoe - nativeAiSetTrialEndCallback")
    val callback: IAiCallback? = ai.aiCallback?.get()
    if (callback != null) {
        callback.onTrialEnd(measureCount)
    }
}
