// Stand-in for the Sobot customer-chat SDK (an outside service, not served by any registry):
// initialisation is recorded; no chat server is contacted.
package com.sobot.chat

import android.app.Application

object ZCSobotApi {
    var appKey: String? = null
        private set

    @JvmStatic fun initSobotSDK(application: Application?, appKey: String, partnerId: String) {
        this.appKey = appKey
    }
}
