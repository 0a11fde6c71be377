// Stand-in for the Sobot customer-chat SDK (an outside service, not served by any registry).
package com.sobot.chat.api.apiUtils

/**
 * setApi_Host only stores the host in apiHost.
 */
object SobotBaseUrl {
    var apiHost: String = ""
        private set

    @JvmStatic fun setApi_Host(host: String) { apiHost = host }
}
