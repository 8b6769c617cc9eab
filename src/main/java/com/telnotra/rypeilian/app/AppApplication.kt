/*
 * Application class that keeps a static reference to itself and runs SDK setup on demand rather
 * than at startup. onCreate stores the instance and prepares the channel store and toast helper.
 * initSdks is called later; it sets up the player bridge, analytics and Realm once, then sends the
 * app config.
 */
package com.telnotra.rypeilian.app

import android.app.Application
import android.content.Context
import android.widget.Toast
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import app.config.AppChannelStore
import app.config.RealmSetup
import com.telnotra.rypeilian.ryActivity.SheetPlayerBridge
import g.d_2
import l4.a_2
import pulu.provider.SdkBridge
import util.ToastUtils
import config.UmengConfig

class AppApplication : Application() {
    companion object {
        /**
         * Runs once, when AppApplication is initialized as a class, before any instance exists.
         */
        init {
            d_2.A(true)
        }

        lateinit var context: AppApplication

        @JvmStatic
        fun getInstance(): AppApplication = context
    }


    private var initialized = false
    private val viewModel by lazy { ViewModelInitializer() }



    /**
     * 只初始化一次，之后再调用只执行回调
     */
    fun initSdks(callback: (() -> Unit)?) {
        if (initialized) {
            callback?.invoke()
            return
        }
        if (!initialized) {
            // Set before the setup calls, so a later initSdks only runs the callback, even if a
            // setup step below throws.
            initialized = true
            si.a_2.e().c().r(this)
            SheetPlayerBridge.initialize(callback)

            SdkBridge.init(this)


            // 设置用户是否同意数据采集策略，以决定是否初始化 SDK
            UMConfigure.submitPolicyGrantResult(this, true)

            UMConfigure.setLogEnabled(false)

            // 选用 MobclickAgent.PageMode.AUTO 模式，页面数据将被自动统计
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)


            // 在此方法中统一进行 SDK 的初始化
            UMConfigure.init(this, UmengConfig.getAppKey(), "chtc", UMConfigure.DEVICE_TYPE_PHONE, "")

            // 设置日志加密
            UMConfigure.setEncryptEnabled(true)

            RealmSetup.initRealm(this)

            SheetPlayerBridge.NativeEventSender.sendAppConfig()
        }

    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        a_2.l(this)
    }

    override fun onCreate() {
        super.onCreate()
        // getInstance throws UninitializedPropertyAccessException if it is used before this line
        // runs.
        context = this
        AppChannelStore.init(this)
        ToastUtils.setToast(Toast(this))
    }

}
