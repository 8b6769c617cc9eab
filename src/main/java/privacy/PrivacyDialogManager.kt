package privacy

import android.app.Dialog
import app.config.AppChannelStore

/**
 * The privacy dialog of the start screen and the user's consent, kept across starts in the config
 * preferences.
 */
object PrivacyDialogManager {
    private const val KEY_AGREED = "privacy_agreed"

    var dialog: Dialog? = null

    fun isAgreed(): Boolean = AppChannelStore.configPrefs.getBoolean(KEY_AGREED, false)

    fun release() {
        dialog?.dismiss()
        dialog = null
    }
}
