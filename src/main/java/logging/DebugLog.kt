/*
 * Writes debug messages to Logcat under one fixed tag.
 */
package logging

import android.util.Log

object DebugLog {
    private const val TAG = "DebugLog"

    fun d(message: String) {
        Log.d(TAG, message)
    }
}
