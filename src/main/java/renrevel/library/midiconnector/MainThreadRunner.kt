/*
 * Posts blocks to the main thread's queue through a Handler created on first use. runOnMainThread
 * returns before the block runs.
 */
package renrevel.library.midiconnector

import android.os.Handler
import android.os.Looper

object MainThreadRunner {
    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    fun runOnMainThread(block: () -> Unit) {
        mainHandler.post(
            Runnable(block)
        )
    }
}
