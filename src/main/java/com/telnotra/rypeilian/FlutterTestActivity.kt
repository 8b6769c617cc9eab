/*
 * Flutter screen that listens on a named channel and turns two Dart calls into native actions:
 * opening an AI page from a JSON string, or starting a payment from order fields.
 * configureFlutterEngine must run first so the channel and its handler exist. Each call then goes
 * through onMethodCall, which replies on result once the native step returns.
 */
package com.telnotra.rypeilian

import android.content.Intent
import android.util.Log
import ai.AiPageLauncher
import cj.i_2
import cj.j_2
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import pay.PayHelper
import pay.PayInfo

class FlutterTestActivity  : FlutterActivity() {

    private val logTag = "FlutterActivity:>> "

    private val channelName = "event_channel_method"
    private var eventChannel: j_2? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        eventChannel = j_2(
            flutterEngine.l(), channelName
        ).apply {
            // Each incoming call and its result object are passed to onMethodCall.
            e { call, result -> onMethodCall(call, result) }
        }
    }


    private fun onMethodCall(call: i_2, result: j_2.d_2) {

        // Only these two names are handled; any other name is answered as not implemented.
        when (call.a) {
            "openAiPage" -> {
                // These casts throw if the arguments are not a HashMap or play_json is not a
                // String, and result is then never answered.
                val arguments = call.b as HashMap<String, Any?>
                AiPageLauncher(arguments["play_json"] as String)
                result.success(null)
            }

            "buyVipAction" -> {
                val map: Map<String, String> = call.b as Map<String, String>
                // Each !! throws if its key is missing, so all eight keys must be present; the
                // order_id value is passed as out_trade_no.
                val appid = map["appid"]!!
                val partnerid = map["partnerid"]!!
                val prepayid = map["prepayid"]!!
                val `package` = map["package"]!!
                val timestamp = map["timestamp"]!!
                val noncestr = map["noncestr"]!!
                val sign = map["sign"]!!
                val out_trade_no = map["order_id"]!!

                val registPayInfo = PayInfo(appid, partnerid, prepayid, `package`, timestamp, noncestr,sign, out_trade_no)
                PayHelper.pay(context, registPayInfo)
                result.success(null)
            }

            else -> result.notImplemented()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Permission results are logged here and passed on to the base class.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.i("lihua", "onRequestPermissionsResult")
    }

}
