/*
 * Writes at debug level, tagged with the simple name of the object's runtime class.
 */
package common

import android.util.Log

object Tracer {
    /**
     * Logs the message under the caller's class name.
     */
    fun log(source: Any, message: String) {
        Log.d(source.javaClass.simpleName, message)
    }
}
