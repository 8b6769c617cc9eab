/*
 * Each attach replaces the earlier reference, and holding it weakly lets a finished activity be
 * garbage-collected.
 */
package startup

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Remembers the start screen, weakly.
 */
object StartupHelper {
    private var startActivity: WeakReference<Activity>? = null

    fun attach(activity: Activity) {
        startActivity = WeakReference(activity)
    }
}
