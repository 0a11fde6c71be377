// Stand-in for the Sobot customer-chat SDK (an outside service, not served by any registry):
// initialisation is recorded; no chat server is contacted.
package com.sobot.chat

import android.app.Application
import android.content.Context
import com.sobot.chat.api.model.Information

/**
 * Only appKey and the last Information are kept; partnerId and contexts are ignored.
 */
object ZCSobotApi {
    var appKey: String? = null
        private set

    @JvmStatic fun initSobotSDK(application: Application?, appKey: String, partnerId: String) {
        this.appKey = appKey
    }

    /** The last chat opened (recorded; no chat page is shown). */
    var openedChat: Information? = null
        private set

    @JvmStatic fun openZCChat(context: Context, information: Information) {
        openedChat = information
    }
}
