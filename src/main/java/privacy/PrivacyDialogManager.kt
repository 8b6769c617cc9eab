/*
 * Holds the dialog being shown and the consent flag, stored under KEY_AGREED in the config
 * preferences. The click listeners call release and then either proceed or finish the activity.
 */
package privacy

import android.app.Activity
import android.app.Dialog
import app.config.AppChannelStore
import com.telnotra.rypeilian.app.AppApplication
import com.telnotra.rypeilian.ryActivity.SheetPlayerBridge
import fennonex.ui.start.StartActivity

/**
 * The privacy dialog of the start screen and the user's consent, kept across starts in the config
 * preferences. MainActivity's launch dialog is the same flow (startup.LaunchDialogManager).
 */
object PrivacyDialogManager {
    private const val KEY_AGREED = "privacy_agreed"

    var dialog: Dialog? = null

    /**
     * Stays false until proceed has run once; shouldSkipDialog gives the same answer.
     */
    fun isAgreed(): Boolean = AppChannelStore.configPrefs.getBoolean(KEY_AGREED, false)

    fun shouldSkipDialog(): Boolean = isAgreed()

    /**
     * With consent given: keeps it, tells the start screen, starts the SDKs (once) and then opens
     * the Flutter main page.
     */
    fun proceed(activity: Activity) {
        // Consent is written before anything starts. The application must be an AppApplication, or
        // the cast throws ClassCastException; openMainPage runs only inside the callback given to
        // initSdks.
        AppChannelStore.configPrefs.edit().putBoolean(KEY_AGREED, true).apply()
        (activity as? StartActivity)?.onPrivacyAccepted()
        (activity.application as AppApplication).initSdks { SheetPlayerBridge.openMainPage(activity) }
    }

    fun release() {
        dialog?.dismiss()
        dialog = null
    }
}
