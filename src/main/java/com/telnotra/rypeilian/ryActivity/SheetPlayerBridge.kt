/*
 * Connects a Flutter front end to native sheet-music playback. initialize creates three channels
 * and a platform view factory on the engine returned by dc.b_2.f(), then fires onReady once on the
 * main thread. openMainPage opens the first page. Incoming calls go through methodCallHandler,
 * which reads a nested "data" map from call.b and passes its values to SheetPlayerManager,
 * NativeSheetPlayerActivity, AnalyticsTracker or UserInfoStore. NativeEventSender sends playback
 * and view events back over the same methodChannel. The channel fields, activityRef and eventSink
 * are shared object state, so the senders do nothing until initialize has set methodChannel.
 */
package com.telnotra.rypeilian.ryActivity

import analytics.AnalyticsTracker
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import renrevel.library.sheetplayer.ELoopState
import renrevel.library.sheetplayer.EPlayState
import cj.c_2
import cj.j_2
import com.google.gson.Gson
import com.idlefish.flutterboost.containers.FlutterBoostActivity
import com.telnotra.rypeilian.app.AppApplication
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import config.DeviceInfo
import config.UmengConfig
import dc.r
import io.flutter.embedding.android.g_2
import playjson.PlayJson
import prefs.AppPreferences
import sheetplayer.ColorUtils
import sheetplayer.SheetPlayerManager
import sheetplayer.SheetPlayerViewFactory
import user.UserInfoStore
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * As a Kotlin object, every field below is one process-wide instance shared by all callers and by
 * the nested classes.
 */
object SheetPlayerBridge {

    // Channel names
    private const val methodChannelName = "event_channel_method"
    private const val mobChannelName = "mob_event_channel_method"
    private const val listenerChannelName = "listener_native_message"
    private const val logTag = "FlutterPage:>> "

    // Platform channels — initialized in initialize()
    private var methodChannel: j_2? = null
    private var mobChannel: j_2? = null
    private var listenerChannel: c_2? = null
    /**
     * BatteryStreamHandler.b assigns this each time it runs, keeping whatever sink was passed most
     * recently, null included.
     */
    private var eventSink: c_2.b_2? = null
    /**
     * Held weakly so a finished Activity is not kept in memory. It serves as the second fallback
     * when dc.b_2.f().c() yields null.
     */
    private var activityRef: WeakReference<Activity>? = null
    private var defaultDelay = 1000

    // MARK: - Initialize

    fun initialize(onReady: (() -> Unit)?) {
        // The flags make onReady fire exactly once, whichever step finishes last. If the callback
        // runs inside i, engineOk is already true when routeOk is set afterwards, so the second
        // check fires. If the callback runs later, routeOk is already true, so the check inside
        // the callback fires. done stops a second post.
        var engineOk = false
        var routeOk = false
        var done = false

        dc.b_2.f().i(AppApplication.getInstance(), FlutterRouteHandler()) { engine ->
            if (engine != null) {
                methodChannel = j_2(dc.b_2.f().d().l(), methodChannelName)
                // methodCallHandler and mobEventHandler are vals of this object, so they are
                // already initialized by the time initialize can be called.
                methodChannel!!.e(methodCallHandler)

                mobChannel = j_2(dc.b_2.f().d().l(), mobChannelName)
                mobChannel!!.e(mobEventHandler)

                // Registers SheetPlayerViewFactory under this id string, which the Flutter side
                // has to use to refer to the view.
                engine.r().V()
                    .a("com.yyxk/sheetplayer_android", SheetPlayerViewFactory())

                listenerChannel = c_2(dc.b_2.f().d().l(), listenerChannelName)
                listenerChannel!!.d(BatteryStreamHandler())

                engineOk = true
                // Notify once, on the main thread, when both the engine and the setup call are done
                if (!done && engineOk && routeOk) {
                    done = true
                    // Posting instead of invoking directly makes onReady run on the main looper,
                    // whatever thread reached this point.
                    Handler(Looper.getMainLooper()).post { onReady?.invoke() }
                }
            }
        }

        routeOk = true
        if (!done && engineOk && routeOk) {
            done = true
            Handler(Looper.getMainLooper()).post { onReady?.invoke() }
        }
    }

    /**
     * Passing null clears activityRef, so later context lookups can reach only dc.b_2.f().c() or
     * the application. The builder names "MainPage" and attaches the buildAppInfo map before the
     * options go to dc.b_2.f().g.
     */
    fun openMainPage(activity: Activity?) {
        activityRef = if (activity != null) WeakReference(activity) else null
        val builder = r.a_2()
        builder.i("MainPage")
        builder.f(buildAppInfo())
        builder.h(true)
        builder.k("MainPage")
        val options = builder.g()
        dc.b_2.f().g(options)
    }

    // MARK: - Method Call Handler (Flutter → Native)

    private val methodCallHandler = j_2.c_2 { call, result ->
        Log.i("BridgeLog","MethodCallHandler call.method = "+call.a)
        // Most branches hard-cast call.b and its "data" entry to HashMap and each value to String.
        // A missing key or a value of another type therefore throws, while the branches written
        // with as? fall back to defaults. Numbers arrive as text and go through toInt or toFloat,
        // which throw NumberFormatException on input such as "abc". A name that matches no branch
        // does nothing.
        when (call.a) {

            "initial_UMeng" -> {
                UMConfigure.init(this.currentActivity(), UmengConfig.getAppKey(), "default", UMConfigure.DEVICE_TYPE_PHONE, "")
                UMConfigure.setLogEnabled(false)
                UMConfigure.setEncryptEnabled(true)
                MobclickAgent.onEvent(this.currentActivity(), "test_initial")
            }

            "closeNativeSheetPlayer" -> {
                NativeSheetPlayerActivity.finishSheet()
            }

            "asyncSheetPlayerInited" -> {
                val data = (call.b as HashMap<*,*>)["data"] as HashMap<*, *>
                val cursorColor:String = data["cursorColor"] as String
                val noteColor:String = data["noteColor"] as String
                SheetPlayerManager.setCursorAndNoteColors(cursorColor,noteColor)
            }

            "showPart" -> {
                val data = (call.b as HashMap<*,*>)["data"] as HashMap<*, *>
                val jianpuMode:String = data["jianpuMode"] as String
                // The safe cast turns a missing or non-list tracks into null. jianpuMode must be
                // numeric text: for example, "1" becomes mode 1.
                val tracks:List<Any?>? = data["tracks"] as? List<Any?>
                Log.i("SingManger","jianpuMode = $jianpuMode,tracks = $tracks--")
                SheetPlayerManager.showTracks(jianpuMode.toInt(),tracks)
            }

            "openNativeSheetPlayer" -> {
                // Every lookup here tolerates null. A missing data map gives contentJson "" and
                // from "course".
                val data = (call.b as? Map<*, *>)?.get("data") as? Map<*, *>
                val contentJson = data?.get("contentJson")?.toString().orEmpty()
                val from = data?.get("from")?.toString() ?: "course"
                // Context falls back in order: dc.b_2.f().c(), then the weakly held activity, then
                // the application instance.
                val context = dc.b_2.f().c() ?: activityRef?.get() ?: AppApplication.getInstance()
                NativeSheetPlayerActivity.start(context, contentJson, from)
            }

            "pickNativeBackgroundImage" -> {
                // When pickImage returns true, it owns the reply to result. Otherwise
                // the call is answered with null at once.
                if (NativeSheetPlayerActivity.pickImage(result)) {
                    return@c_2
                }
                result.success(null)
            }

            // -------- App Info --------
            "flutter-get-params" -> {
                Log.d(logTag, ": event:>> flutter-get-params")
                // userInfo sits beside data at the top level of call.b. It is stored before the
                // app info map is sent back as the reply.
                val userInfo = (call.b as HashMap<*,*>)["userInfo"] as HashMap<String, String>
                saveUserInfo(userInfo)
                result.success(buildAppInfo())
            }

            "account_logout" -> {
                // commit writes synchronously, so preferences are already empty before the user
                // fields and the analytics session are cleared.
                AppPreferences.getSharedPreferences().edit().clear().commit()
                clearUserInfo()
                AnalyticsTracker.logout()
                result.success(true)
            }

            "pulu_login" -> {
                val data = (call.b as? Map<*, *>)?.get("data") as? Map<*, *>
                val userInfo = (call.b as? Map<*, *>)?.get("userInfo") as? Map<*, *>
                // Prefers data.userId, then userInfo.id. A non-string value counts as absent, and
                // with neither present login receives an empty string for both arguments.
                val userId = (data?.get("userId") as? String)
                    ?: (userInfo?.get("id") as? String)
                    ?: ""
                AnalyticsTracker.login(userId, userId)
                result.success(true)
            }

            "pulu_logout" -> {
                AnalyticsTracker.logout()
                result.success(true)
            }

            "pulu_track" -> {
                val data = (call.b as? Map<*, *>)?.get("data") as? Map<*, *>
                val eventId = data?.get("eventId") as? String
                // This is the only branch that replies with an error: a missing or non-string
                // eventId ends the call here.
                if (eventId == null) {
                    result.error("INVALID_ARGUMENT", "pulu_track requires data.eventId", null)
                    return@c_2
                }
                val parameters = data?.get("parameters") as? Map<*, *>
                // Keys are converted with toString and values pass through unchanged, so {1: true}
                // becomes {"1": true}. A missing parameters map yields an empty map.
                val attributes = parameters
                    ?.entries
                    ?.associate { entry -> entry.key.toString() to entry.value }
                    .orEmpty()
                // Whatever trackEvent returns becomes the reply.
                result.success(AnalyticsTracker.trackEvent(eventId, attributes))
            }

            // -------- Open AI Page --------
            "openAiPage" -> {
                Log.d(logTag, ": event:>> openAiPage")
                val data = (call.b as HashMap<*,*>)["data"] as HashMap<*, *>
                val userInfo = (call.b as HashMap<*,*>)["userInfo"] as HashMap<String, String>
                saveUserInfo(userInfo)
                // The parsed play_json is only written to the log.
                val play_json = data["play_json"] as String
                Log.i("BridgeLog","play_json == "+PlayJson(play_json).parse())
            }

            "setForegroundColor" -> {
                val data = (call.b as HashMap<*,*>)["data"] as HashMap<*, *>
                val color:String = data["color"] as String
                SheetPlayerManager.setForegroundColor(color)
            }
            "setBackgroundColor" -> {
                val data = (call.b as HashMap<*,*>)["data"] as HashMap<*, *>
                val color:String = data["color"] as String
                // The same hex string goes two ways: parsed for the activity, with Color.WHITE
                // when parsing fails, and raw to SheetPlayerManager.
                NativeSheetPlayerActivity.setSheetBackgroundColor(ColorUtils.parseColor(color, Color.WHITE))
                SheetPlayerManager.setBackgroundColorHex(color)
            }

            "setBackgroundImage" -> {
                val data = (call.b as HashMap<*,*>)["data"] as HashMap<*, *>
                val image:String = data["image"] as String
                NativeSheetPlayerActivity.setBackgroundImage(image)
            }

            "SheetPlayerLoadFile" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val filePath: String = data["filePath"] as String
                val singPath: String = data["singPath"] as String
                SheetPlayerManager.loadScore(filePath, singPath)
            }

            // -------- Open Midi Volume --------
            "openMidiVolume" -> {
                SheetPlayerManager.unmute()
            }

            "setChannelVolume" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val volume: String = data["volume"] as String
                val channel: String = data["channel"] as String
                // Both values arrive as text: channel "2" and volume "0.5" become
                // setChannelVolume(2, 0.5f).
                SheetPlayerManager.setChannelVolume(channel.toInt(), volume.toFloat())
            }
            "setAccompanimentChannelVolume" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val volume: String = data["volume"] as String
                val channel: String = data["channel"] as String
                SheetPlayerManager.setAccompanimentChannelVolume(channel.toInt(), volume.toFloat())
            }
            "setAccompanimentTypeVolume" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val volume: String = data["volume"] as String
                val type: String = data["type"] as String
                SheetPlayerManager.setAccompanimentTypeVolume(type, volume.toFloat())
            }
            "setLyricVolume" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val volume: String = data["volume"] as String
                SheetPlayerManager.setLyricVolume(volume.toFloat())
            }
            "setEnabledTracks" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val track: String = data["track"] as String
                SheetPlayerManager.setEnabledTrack(track.toInt())
            }
            "setAccompanimentOffsetTime" -> {
                val data = (call.b as? Map<*, *>)?.get("data") as? Map<*, *>
                // Going through toString accepts both "120" and an integer 120. A missing or
                // non-numeric value becomes 0, and so does a Double 120.0, because "120.0" fails
                // toIntOrNull.
                val milliseconds = data?.get("milliseconds")?.toString()?.toIntOrNull() ?: 0
                Log.i("AudioOffset", "bridge received milliseconds=$milliseconds")
                SheetPlayerManager.setAccompanimentOffset(milliseconds)
            }

            "SheetPlayerOnSingOpern" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val state: String = data["state"] as String
                SheetPlayerManager.toggleLyric(state)
            }

            "SheetPlayerLoadSingFile" -> {
                // No native handling
            }

            "SheetPlayerOnChangeTonality" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val id: String = data["id"] as String
                SheetPlayerManager.changeTonality(id)
            }

            "SheetPlayerStartPlay" -> {
                // Among the transport controls, only this branch replies, sending null once
                // playIfPaused returns.
                SheetPlayerManager.playIfPaused()
                result.success(null)
            }
            "SheetPlayerStartPause" -> {
                SheetPlayerManager.pauseIfPlaying()
            }
            "SheetPlayerStartOrPause" -> {
                SheetPlayerManager.togglePlayPause()
            }
            "SheetPlayerStartRestart" -> {
                SheetPlayerManager.restartPlayback()
            }

            // -----Book Sheet Player----------
            "SheetPlayerLooAB" -> {
                SheetPlayerManager.toggleLoopAB()
            }
            "dispatchNativeSheetTouch" -> {
                val data = (call.b as? Map<*, *>)?.get("data") as? Map<*, *>
                val action = data?.get("action")?.toString()
                val x = data?.get("x")?.toString()?.toFloatOrNull()
                val y = data?.get("y")?.toString()?.toFloatOrNull()
                // The touch is forwarded only when all three values are present and both
                // coordinates parse as floats. Otherwise the call is ignored.
                if (action != null && x != null && y != null) {
                    NativeSheetPlayerActivity.dispatchTouch(action, x, y)
                }
            }
            "setCursorTraceMarin" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val mode: String = data["mode"] as String
                SheetPlayerManager.setOnePageScrollMode(mode)
            }

            "SheetPlayerSetMetronomeOn" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val state: String = data["state"] as String
                // Only the exact string "1" turns the metronome on. Anything else, "true"
                // included, turns it off.
                SheetPlayerManager.setMetronomeEnabled(state == "1")
            }
            "SheetPlayerSetJianpuMode" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val jianpuMode: String = data["jianpuMode"] as String
                SheetPlayerManager.setJianpuMode(jianpuMode.toInt())
            }
            "SheetPlayerSetTempo" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val tempo: String = data["tempo"] as String
                SheetPlayerManager.setTempo(tempo.toInt())
            }
            "changeWxpDisplayOctaveShift" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val value: String = data["value"] as String
                SheetPlayerManager.changeWxpOctaveShift(value.toInt())
            }

            "SheetPlayerChangeWxpDisplayTonality" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val id: String = data["id"] as String
                SheetPlayerManager.changeWxpTonality(id)
            }

            "showMutiLinePopup" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val state: String = data["state"] as String
                SheetPlayerManager.applyDisplayMode(state)
            }

            "setShengyueChangpuMode" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val state: String = data["state"] as String
                SheetPlayerManager.setJianpuSingMode(state)
            }

            "ChangeOctave" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val value: String = data["value"] as String
                // The reply carries the returned value as text under "value": a returned 1 is sent
                // as {"value": "1"}.
                val newValue = SheetPlayerManager.changeOctave(value.toInt())
                val map = HashMap<String , String>()
                map["value"] = newValue.toString()
                result.success(map)
            }

            "setPreviewRepeatColor" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val color: String = data["color"] as String
                SheetPlayerManager.setPreviewRepeatColor(color)
            }

            "setCursorColor" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val color: String = data["color"] as String
                SheetPlayerManager.setCursorColor(color)
            }

            "setShowSingRhythm" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val state: String = data["state"] as String
                SheetPlayerManager.setShowSingRhythm(state)
            }

            "setLightState" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val state: String = data["state"] as String
            }
            "setScorePadding" -> {
                val data = (call.b as? Map<*, *>)?.get("data") as? Map<*, *>
                val left = data?.get("left")?.toString()?.toIntOrNull() ?: 0
                val top = data?.get("top")?.toString()?.toIntOrNull() ?: 0
                val right = data?.get("right")?.toString()?.toIntOrNull() ?: 0
                val bottom = data?.get("bottom")?.toString()?.toIntOrNull() ?: 0
                // A missing or non-numeric side defaults to 0. The activity learns only whether
                // top is positive, so a top of "0" or none gives false, while SheetPlayerManager
                // receives all four numbers.
                NativeSheetPlayerActivity.setHasTopPadding(top > 0)
                SheetPlayerManager.setScorePadding(left, top, right, bottom)
            }

            "zoomScore" -> {
                val data = (call.b as HashMap<*, *>)["data"] as HashMap<*, *>
                val ratio: String = data["ratio"] as String
                SheetPlayerManager.zoomScore(ratio.toFloat())
            }

            "exitOpernRoom" -> {
                SheetPlayerManager.pause()
            }
        }
    }

    /**
     * Every call first logs an event chosen by SDK level, R and above versus below. It then logs
     * call.a as the event id, adding call.b as attributes when call.b is non-null. A non-null
     * call.b that is not a Map throws at the cast.
     */
    private val mobEventHandler = j_2.c_2 { call, _ ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            MobclickAgent.onEvent(this.currentActivity(), "android_test_11")
        } else {
            MobclickAgent.onEvent(this.currentActivity(), "android_test_10less")
        }
        val dict = call.b as Map<String, Any?>?
        if (dict != null) {
            MobclickAgent.onEventObject(this.currentActivity(), call.a, dict)
        } else {
            MobclickAgent.onEvent(this.currentActivity(), call.a)
        }
    }

    private fun createBatteryReceiver(sink: c_2.b_2): BroadcastReceiver = BatteryReceiver(sink)

    /**
     * Sent both with the MainPage options and as the flutter-get-params reply. language is the
     * language code of the default Locale at the moment of the call.
     */
    private fun buildAppInfo() = hashMapOf(
        "version" to "1.1.11",
        "platform" to "android",
        "channel" to AppPreferences.getChannel(),
        "eqid" to DeviceInfo.getEqid(),
        "language" to Locale.getDefault().language,
        "service_type" to "yuebao"
    )

    /**
     * Each value goes through toString, so a missing key is stored as the text "null" instead of
     * leaving the old value in place.
     */
    private fun saveUserInfo(userInfo: HashMap<*, *>) {
        UserInfoStore.getInstance().setUsername(userInfo["username"].toString())
        UserInfoStore.getInstance().setSessionId(userInfo["PHPSESSID"].toString())
        UserInfoStore.getInstance().setUserId(userInfo["user_id"].toString())
        UserInfoStore.getInstance().setUserPhoto(userInfo["user_photo"].toString())
        UserInfoStore.getInstance().setNickname(userInfo["nickname"].toString())
        UserInfoStore.getInstance().setVipState(userInfo["vip_state"].toString())
        UserInfoStore.getInstance().setVipExpireTime(userInfo["vip_expire_time"].toString())
    }

    /**
     * Sets the same seven fields as saveUserInfo to empty strings.
     */
    private fun clearUserInfo() {
        UserInfoStore.getInstance().setUsername("")
        UserInfoStore.getInstance().setSessionId("")
        UserInfoStore.getInstance().setUserId("")
        UserInfoStore.getInstance().setUserPhoto("")
        UserInfoStore.getInstance().setNickname("")
        UserInfoStore.getInstance().setVipState("")
        UserInfoStore.getInstance().setVipExpireTime("")
    }

    /**
     * Handed to dc.b_2.f().i in initialize. a acts only when options.b() equals "test", starting
     * MainActivity for a result with options.c() as the request code. c opens a
     * FlutterBoostActivity.
     */
    private class FlutterRouteHandler : dc.d_2 {
        override fun a(options: r) {
            if (options.b() == "test") {
                val intent = Intent(currentActivity(), MainActivity::class.java)
                dc.b_2.f().c().startActivityForResult(intent, options.c())
            }
        }

        override fun c(options: r) {
            // Uses dc.b_2.f().c() first, then the weakly held activity. When both are null it logs
            // and returns without starting anything.
            val activity = dc.b_2.f().c()
                ?: activityRef?.get()
                ?: run {
                    Log.e(logTag, "pushFlutterRoute failed: no current Activity for ${options.b()}")
                    return
                }
            val intent = FlutterBoostActivity.a_2(FlutterBoostActivity::class.java)
                .a(g_2.a_2.opaque)
                .c(false)
                .d(options.d())
                .e(options.b())
                .f(options.a())
                .b(activity)
            activity.startActivity(intent)
        }
    }

    /**
     * Reports only an unknown charging status, as an UNAVAILABLE error on the sink. Every other
     * status sends nothing, as does an intent with no status, whose default of -1 matches no
     * status constant.
     */
    private class BatteryReceiver(private val sink: c_2.b_2) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_UNKNOWN) {
                sink.error("UNAVAILABLE", "Charging status unavailable", null)
            }
        }
    }

    /**
     * b registers a battery receiver on the application context of currentActivity and remembers
     * that context. c unregisters it from the same context and clears both fields, so c relies on
     * a preceding b.
     */
    private class BatteryStreamHandler : c_2.d_2 {
        private var receiver: BroadcastReceiver? = null
        private var registeredContext: Context? = null

        override fun b(arguments: Any?, events: c_2.b_2?) {
            eventSink = events
            receiver = events?.let { createBatteryReceiver(it) }
            val context = SheetPlayerBridge.currentActivity().applicationContext
            registeredContext = context
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
            // status right after it is registered.
            context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }

        override fun c(arguments: Any?) {
            registeredContext?.unregisterReceiver(receiver)
            registeredContext = null
            receiver = null
        }
    }

    // MARK: - Native → Flutter helpers

    object NativeEventSender {

        /**
         * Has the same keys as buildAppInfo, but channel comes from DeviceInfo.getChannelCode and
         * the version and service_type values differ. Every value is a String.
         */
        private fun buildConfigMap(): HashMap<String, String> {
            return hashMapOf(
                "version" to "100001011",
                "platform" to "android",
                "channel" to DeviceInfo.getChannelCode().toString(),
                "eqid" to DeviceInfo.getEqid(),
                "language" to Locale.getDefault().language,
                "service_type" to "cc_practice"
            )
        }

        /**
         * Sent under "AppConfigMap". Like every sender here, it does nothing until initialize has
         * created methodChannel.
         */
        fun sendAppConfig() {
            methodChannel?.c("AppConfigMap", buildConfigMap())

        }

        fun sendSheetPlayerClosed() {
            methodChannel?.c("nativeSheetPlayerClosed", hashMapOf<String, String>())
        }

        fun sendSheetPlayerViewClicked() {
            methodChannel?.c("sheetPlayerViewClicked", hashMapOf<String, String>())
        }

        fun sendZoomChanged(ratio: Float) {
            methodChannel?.c("didChangeZoom", hashMapOf("ratio" to ratio.toString()))
        }

        fun sendRenderFinish() {
            methodChannel?.c("onRenderFinish", hashMapOf<String, String>())
        }

        /**
         * Sends nothing when there is no player host or sheet player. Only Prepared fills in
         * tempo, tonality and channel data, and it first sends a separate getAccompanimentTypes
         * call. Every other state sends "0" for initTempo and empty strings for the other three
         * fields.
         */
        fun sendPlayState(state: EPlayState) {
            val player = SheetPlayerManager.getPlayerHost()?.getSheetPlayer() ?: return
            val dict = HashMap<String, String>()
            var initialTempo = 0
            var originalTonality = ""
            var channels = ""
            var accChannels = ""

            if (state == EPlayState.Prepared) {
                val channelArray = mutableListOf<HashMap<String, String>>()
                initialTempo = player.getInitialTempo()
                originalTonality = player.getOriginalTonality()
                val channelIds = player.getChannels()
                val channelVolume = player.getLyricVolume().toInt()
                val programVolume = player.getAccompanimentVolume().toInt()
                accChannels = player.getAccompanimentChannelCount().toString()

                for (j in channelIds) {
                    val programName = player.getChannelProgram(j)
                    val sourceName = player.getChannelName(j)
                    // An empty channel name falls back to the name of the channel's program.
                    val channelName = sourceName.ifEmpty { player.getProgramName(programName) }
                    val tracks = player.getChannelTracks(j)
                    // tracks is JSON text inside each entry, and the whole list becomes JSON text
                    // again below. The receiver therefore decodes channels first and then each
                    // tracks string.
                    channelArray.add(hashMapOf(
                        "channel" to j.toString(),
                        "program" to programName.toString(),
                        "name" to channelName.toString(),
                        "tracks" to Gson().toJson(tracks)
                    ))
                }
                channels = Gson().toJson(channelArray)

                val accompanimentTypes = player.getAccompanimentTypes().orEmpty()
                // Types whose name is null or blank after trim are left out of typeNames but stay
                // in types. For example, types [a, b] with only b named give types "a,b" and
                // typeNames containing only b.
                val accompanimentTypeNames = accompanimentTypes.mapNotNull { typeId ->
                    val name = player.getAccompanimentTypeName(typeId)?.trim()
                    if (name.isNullOrEmpty()) null else typeId to name
                }.toMap()

                methodChannel?.c(
                    "getAccompanimentTypes",
                    hashMapOf(
                        "types" to accompanimentTypes.joinToString(","),
                        "typeNames" to accompanimentTypeNames
                    )
                )
            }
            // The codes follow this list, None "0" through End "8". A state not listed leaves the
            // "state" key out of the map.
            val stateStr = when (state) {
                EPlayState.None -> "0"
                EPlayState.Error -> "1"
                EPlayState.Loading -> "2"
                EPlayState.Stopped -> "3"
                EPlayState.Prepared -> "4"
                EPlayState.CountingDown -> "5"
                EPlayState.Playing -> "6"
                EPlayState.Paused -> "7"
                EPlayState.End -> "8"
                else -> null
            }
            stateStr?.let { dict["state"] = it }

            dict["initTempo"] = initialTempo.toString()
            dict["originalTonality"] = originalTonality
            dict["channels"] = channels
            dict["accChannelCount"] = accChannels

            methodChannel?.c("onState", dict)
        }

        /**
         * Follows the same pattern for the loop state, Off "0" through DragEnd "5", sent as
         * onStateChange. It needs no player.
         */
        fun sendLoopState(state: ELoopState) {
            val dict = HashMap<String, String>()
            val stateStr = when (state) {
                ELoopState.Off -> "0"
                ELoopState.Init -> "1"
                ELoopState.ClickA -> "2"
                ELoopState.ClickB -> "3"
                ELoopState.DragStart -> "4"
                ELoopState.DragEnd -> "5"
                else -> null
            }
            stateStr?.let { dict["state"] = it }
            methodChannel?.c("onStateChange", dict)
        }

        /**
         * Uses the same codes as sendPlayState but sends only the state, under onStateWithLyric.
         * It does not look up the player.
         */
        fun sendLyricState(state: EPlayState) {
            val dict = HashMap<String, String>()
            val stateStr = when (state) {
                EPlayState.None -> "0"
                EPlayState.Error -> "1"
                EPlayState.Loading -> "2"
                EPlayState.Stopped -> "3"
                EPlayState.Prepared -> "4"
                EPlayState.CountingDown -> "5"
                EPlayState.Playing -> "6"
                EPlayState.Paused -> "7"
                EPlayState.End -> "8"
                else -> null
            }
            stateStr?.let { dict["state"] = it }
            methodChannel?.c("onStateWithLyric", dict)
        }
    }
    /**
     * Returns dc.b_2.f().c() as it is, with no fallback to activityRef, unlike the routing and
     * openNativeSheetPlayer paths.
     */
    fun currentActivity(): Activity {
        val activity = dc.b_2.f().c()
        return activity
    }
}
