/*
 * This uses the platform Toolbar and setActionBar rather than AppCompat. If the action bar is
 * null, hiding the title is skipped.
 */
package common

import android.app.Activity
import android.widget.Toolbar

object ToolbarHelper {
    /**
     * Makes the toolbar the page's action bar; the page shows its own title view in it.
     */
    fun setup(activity: Activity, toolbar: Toolbar) {
        activity.setActionBar(toolbar)
        activity.actionBar?.setDisplayShowTitleEnabled(false)
    }
}
