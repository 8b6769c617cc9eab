/*
 * Shows a privacy consent dialog on creation unless consent was already recorded, in which case
 * PrivacyDialogManager proceeds instead. The dialog is stored on the shared PrivacyDialogManager,
 * so one that is already showing is not built again, and onDestroy releases it. onPrivacyAccepted
 * marks acceptance, and a pause followed by a resume while agreement is recorded then finishes the
 * activity and removes its task. Whenever no dialog ends up showing, handlePrivacyFallback is
 * called.
 */
package fennonex.ui.start

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import databinding.DialogPrivacyBinding
import kotlin.jvm.internal.Ref
import logging.DebugLog
import privacy.AgreeClickListener
import privacy.DisagreeClickListener
import privacy.PrivacyDialogManager
import res.R
import startup.StartupHelper
import util.StatusBarUtils

class StartActivity : g.b_2() {
    class DismissListener(private val flag: Ref.BooleanRef) : DialogInterface.OnDismissListener
    {
        override fun onDismiss(dialog: DialogInterface?) {
            // 只读取标记，不做其他处理
            val checked = flag.element
        }
    }

    private var privacyDialogShown = false  // 记录是否已经尝试显示过对话框

    private var privacyAccepted = false     // 由 onPrivacyAccepted() 设置

    private var pausedAfterAccept = false   // 记录用户同意后是否曾经切到后台
    override fun onCreate(savedInstanceState: Bundle?) {
        StatusBarUtils.setLightStatusBar(this, true)
        StatusBarUtils.setStatusBarColor(this, R.color.status_bar)
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Log.i("devtag", "StartActivity onCreate1111")

        StartupHelper.attach(this)

        showPrivacyDialog()
    }
    private fun showPrivacyDialog() {
        DebugLog.d("showPrivacyDialog")
        // Set on every call, even when no dialog is built, so it records the attempt rather than a
        // dialog actually being shown.
        privacyDialogShown = true

        val manager = PrivacyDialogManager
        // success is true when a dialog is showing, either reused or newly shown. It is false when
        // consent already exists, after proceed, or when building the dialog throws.
        val success = if (!manager.isAgreed()) {
            if (manager.dialog != null && manager.dialog?.isShowing == true) {
                true
            } else {
                try {
                    manager.dialog = g.f_2(this, R.style.privacy_dialog)
                    val binding = DialogPrivacyBinding.inflate(layoutInflater)
                    // The same BooleanRef goes to the dismiss listener and to AgreeClickListener,
                    // so both share one mutable value that starts as true.
                    val flag = Ref.BooleanRef()
                    flag.element = true
                    manager.dialog?.setOnDismissListener(DismissListener(flag))
                    // Outside taps cannot dismiss the dialog, so it closes only through its
                    // buttons or code.
                    manager.dialog?.setCanceledOnTouchOutside(false)
                    binding.disagreeButton.setOnClickListener(DisagreeClickListener(this))
                    binding.agreeButton.setOnClickListener(AgreeClickListener(flag, this))
                    manager.dialog?.setContentView(binding.root)
                    manager.dialog?.show()
                    true
                } catch (e: Exception) {
                    Log.i("devtag", "doShow error")
                    e.printStackTrace()
                    false
                }
            }
        } else {
            manager.proceed(this)
            false
        }
        if (!success) {
            handlePrivacyFallback()
        }
    }
    override fun onStart() {
        super.onStart()

    }
    override fun onResume() {
        super.onResume()
        // For example, accepting sets privacyAccepted, leaving the app sets pausedAfterAccept, and
        // the next resume with agreement recorded closes the task. A resume without a pause in
        // between does nothing.
        if (privacyAccepted && pausedAfterAccept && PrivacyDialogManager.isAgreed()) {
           finishAndRemoveTask()
        }
    }
    override fun onPause() {
        super.onPause()
        // Pauses before acceptance are ignored, so only leaving the app after accepting counts.
        if (privacyAccepted) {
            pausedAfterAccept = true
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        // The shared dialog is released before the superclass teardown.
        PrivacyDialogManager.release()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Only sets the flag that onPause and onResume check, with no further action here.
     */
    fun onPrivacyAccepted() {
        privacyAccepted = true
    }

    private fun handlePrivacyFallback(enabled: Boolean = true) {
    }
}
