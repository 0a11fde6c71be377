/*
 * Sets up the app process: once it starts, it prepares the utility library and then either runs
 * push setup right away for returning users or waits, on first open, until agreementAccepted
 * becomes true. init turns off several JPush collection features before calling
 * JPushInterface.init, reads the channel from the APK and logs the registration ID.
 */
package com.quatator.route

import android.app.Application
import android.content.Context
import androidx.lifecycle.MutableLiveData
import cn.jiguang.api.utils.JCollectionAuth
import com.blankj.utilcode.util.Utils
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.data.JPushCollectControl
import com.meituan.android.walle.WalleChannelReader
import com.quatator.route.util.UserInfo
import com.quatator.route.util.logD
import kotlin.properties.Delegates

class App : Application() {

    init {
        application = this
        // Set during construction, before onCreate; reading CONTEXT before this point throws,
        // because Delegates.notNull has no value yet.
        CONTEXT = this
    }

    override fun onCreate() {
        super.onCreate()
        // 工具库（AppUtils、ActivityUtils、NetworkUtils 等）
        Utils.init(this)
        if (!UserInfo.isFirstOpen) {
            init()
        } else {
            // On first open, initialization waits until agreementAccepted turns true
            agreementAccepted.observeForever {
                // LiveData hands the observer its starting false right away, which is ignored;
                // init runs only once agreementAccepted is set to true.
                if (it) {
                    init(true)
                }
            }
        }
    }

    private fun init(isFirstOpen: Boolean = false) {
        /*极光推送初始化*/
        JPushInterface.setDebugMode(false)
        // Collection and feature switches are set before JPushInterface.init.
        JPushInterface.setCollectControl(this, JPushCollectControl.Builder()
            .cell(false)//基站信息
            .build())
        JPushInterface.setGeofenceEnable(this, false)
        JPushInterface.setSmartPushEnable(this, false)
        JPushInterface.setDataInsightsEnable(this, false)
        JPushInterface.init(this)

        // When Walle finds no channel in the APK, "PV00040" is used, replacing the "official"
        // default.
        channel = WalleChannelReader.getChannel(this) ?: "PV00040"

        JCollectionAuth.setAuth(this, true)
        logD("getRegistrationID : " + JPushInterface.getRegistrationID(this))
    }

    companion object {
        var application: Application? = null
        var channel: String = "official"
        var CONTEXT: Context by Delegates.notNull()
        var PHONE_INFO_STATE = false
        var oaid: String = ""
        /**
         * Set this to true to start the deferred init on first open.
         */
        var agreementAccepted: MutableLiveData<Boolean> = MutableLiveData(false)
    }
}
