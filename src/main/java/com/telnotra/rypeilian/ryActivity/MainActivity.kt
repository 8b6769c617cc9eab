/*
 * Flutter host that, on creation, either goes straight on through LaunchDialogManager or shows a
 * launch dialog stored in LaunchDialogManager.dialog. Because the dialog is kept there, a dialog
 * that is still showing stops a new one from being built. A BooleanRef set to true is shared by
 * DismissListener and StartClickListener, so both see the same value.
 */
package com.telnotra.rypeilian.ryActivity

import android.os.Bundle
import android.util.Log
import ui.binding.FeatureDetailBinding
import g.f_2
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import kotlin.jvm.internal.Ref
import res.FeatureDetailLayouts
import res.R
import startup.ActionClickListener
import startup.LaunchDialogManager
import startup.StartClickListener

class MainActivity: FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        System.out.print("MainActivity" + " configureFlutterEngine")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FeatureDetailLayouts.mainActivity)
        System.out.print("MainActivity" + " onCreate")

        if(LaunchDialogManager.shouldSkipDialog()){
            // proceed receives this activity and onCreate returns, so no dialog is built.
            LaunchDialogManager.proceed(this@MainActivity)
            return
        }

        val dialog = LaunchDialogManager.dialog
        if(dialog != null && dialog.isShowing){
            return
        }

        try {
            // A new dialog replaces any earlier one that is not showing, using the
            // dialog_no_background style.
            LaunchDialogManager.dialog = f_2(this, R.style.dialog_no_background)
            val binding = FeatureDetailBinding.inflate(layoutInflater)

            val b = Ref.BooleanRef()
            b.element = true

            LaunchDialogManager.dialog?.setOnDismissListener(DismissListener(b))
            LaunchDialogManager.dialog?.setCanceledOnTouchOutside(false)
            binding.actionButton.setOnClickListener(ActionClickListener(this))
            binding.startButton.setOnClickListener(StartClickListener(b, this))
            LaunchDialogManager.dialog?.setContentView(binding.root)
            LaunchDialogManager.dialog?.show()
        } catch (e: Exception) {
            Log.i("lihua", "doShow error");
            e.printStackTrace()
        }

    }
}
