/*
 * setToast replaces any Toast held before with the given one.
 */
package util

import android.widget.Toast

/**
 * Keeps the app's one Toast, made by the Application.
 */
object ToastUtils {
    private var toast: Toast? = null

    fun setToast(toast: Toast) {
        this.toast = toast
    }
}
