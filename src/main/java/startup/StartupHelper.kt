package startup

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Remembers the start screen, weakly.
 */
object StartupHelper {
    var startActivity: WeakReference<Activity>? = null
        private set

    fun attach(activity: Activity) {
        startActivity = WeakReference(activity)
    }
}
