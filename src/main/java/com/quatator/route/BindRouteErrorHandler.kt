/*
 * Handles a failed router bind: it fires the failure callback, shows any message as a toast, then
 * records an analytics event for the jin or plug path with result 2.
 */
package com.quatator.route

import com.quatator.route.ui.connectionRouterInfo
import com.quatator.route.util.addSensorsEventV2
import com.quatator.route.util.toast

public class BindRouteErrorHandler(private val onFailed: () -> Unit,private val isJin: Boolean) {


    public suspend fun handle(message: String?) {
        onFailed()
        message?.let { toast(it) }
        // A null message is recorded as the text "null". plugName holds the connected router's
        // model only for plug binds.
        val event = mapOf(
            "item" to if (isJin) "jin" else "plug",
            "result" to 2,
            "errorcode" to message.toString(),
            "plugName" to if(!isJin)connectionRouterInfo.value?.model.toString() else "jin"
        )
        addSensorsEventV2("APPband_router", event)
    }
}
