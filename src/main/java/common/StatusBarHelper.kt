/*
 * setTranslucent adds the layout flags to the window's existing ones, so other flags are kept. It
 * then makes the status bar transparent and lets StatusBarUtils pick the icon colour.
 */
package common

import android.app.Activity
import android.graphics.Color
import android.view.View
import util.StatusBarUtils

object StatusBarHelper {
    /**
     * Lays the page out under a transparent status bar; lightStatusBar gives it dark icons.
     */
    fun setTranslucent(activity: Activity, lightStatusBar: Boolean) {
        val decorView = activity.window.decorView
        // LAYOUT_FULLSCREEN lets content draw under the status bar, and LAYOUT_STABLE keeps the
        // insets steady while bars are shown or hidden.
        decorView.systemUiVisibility = decorView.systemUiVisibility or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        activity.window.statusBarColor = Color.TRANSPARENT
        StatusBarUtils.setLightStatusBar(activity, lightStatusBar)
    }
}
