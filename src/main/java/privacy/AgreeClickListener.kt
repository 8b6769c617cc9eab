/*
 * A click does nothing while the shared flag is false. Otherwise the dialog is dismissed first,
 * and then consent is recorded and startup continues.
 */
package privacy

import android.app.Activity
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Agreeing closes the dialog and goes on (PrivacyDialogManager.proceed), while the shared flag
 * (set true when the dialog is built) still holds.
 */
class AgreeClickListener(private val flag: Ref.BooleanRef, private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (!flag.element) return
        PrivacyDialogManager.release()
        PrivacyDialogManager.proceed(activity)
    }
}
