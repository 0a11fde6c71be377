/*
 * Sends an analytics event recording a successful router bind, then reports true to the callback
 * on the main thread.
 */
package com.quatator.route

import com.quatator.route.ui.connectionRouterInfo
import com.quatator.route.util.addSensorsEventV2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reportBindRoute(isJin:Boolean,callback:(Boolean)->Unit){
    val item = if (isJin) "jin" else "plug"
    // Non-jin binds use the connected router's model. When there is no router info, toString
    // yields "null".
    val plugName = if(!isJin){
        (connectionRouterInfo.value)?.model.toString()
    }else{
        "jin"
    }
    addSensorsEventV2("APPband_router", mapOf("item" to item, "result" to 1,"plugName" to plugName))
    withContext(Dispatchers.Main) {
        callback(true)
    }
}
