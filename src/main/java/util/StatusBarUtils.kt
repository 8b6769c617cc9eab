/*
 * Two helpers that restyle the status bar of one activity's window.
 */
package util

import android.app.Activity
import android.view.View

object StatusBarUtils {
    /**
     * light: dark status bar icons, for a light status bar.
     */
    fun setLightStatusBar(activity: Activity, light: Boolean) {
        val decorView = activity.window.decorView
        // Only this one bit changes; every other system UI flag on the decor view is kept.
        decorView.systemUiVisibility = if (light) {
            decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }

    /**
     * color: a colour resource id.
     */
    fun setStatusBarColor(activity: Activity, color: Int) {
        // getColor throws Resources.NotFoundException if no colour resource has this id.
        activity.window.statusBarColor = activity.getColor(color)
    }
}
