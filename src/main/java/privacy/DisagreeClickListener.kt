/*
 * The dialog is dismissed before the activity finishes, and consent is never written here.
 */
package privacy

import android.app.Activity
import android.view.View

/**
 * Disagreeing closes the dialog and leaves the app; nothing is started.
 */
class DisagreeClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View?) {
        PrivacyDialogManager.release()
        activity.finish()
    }
}
