/*
 * Forwards error, warning and info messages with their tags to Android's Log class, implementing
 * Logger2.
 */
package app.logging

import android.util.Log

class AndroidLogger : Logger2 {
    override fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    override fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    override fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
