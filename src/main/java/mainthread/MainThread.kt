/*
 * Shares one Handler that runs posted work on the main thread.
 */
package mainthread

import android.os.Handler
import android.os.Looper

object MainThread {
    /**
     * Bound to the main looper; ListenableValue posts its listener calls here.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())
}
