// Stand-in for the JPush SDK (push service, not served by any registry): records the calls the app
// makes and keeps the alias locally; no push server is contacted and no device registers.
package cn.jpush.android.api

import android.content.Context
import cn.jpush.android.data.JPushCollectControl

/**
 * Only init and setAlias change state; every other setter ignores its arguments.
 */
object JPushInterface {
    var alias: String? = null
        private set
    var initialized = false
        private set

    @JvmStatic fun setDebugMode(debug: Boolean) {}
    @JvmStatic fun setCollectControl(context: Context, control: JPushCollectControl) {}
    @JvmStatic fun setGeofenceEnable(context: Context, enable: Boolean) {}
    @JvmStatic fun setSmartPushEnable(context: Context, enable: Boolean) {}
    @JvmStatic fun setDataInsightsEnable(context: Context, enable: Boolean) {}
    @JvmStatic fun init(context: Context) { initialized = true }
    /** No push server here: the device never gets a registration id. */
    @JvmStatic fun getRegistrationID(context: Context): String = ""
    @JvmStatic fun setAlias(context: Context?, sequence: Int, alias: String) { this.alias = alias }
}
