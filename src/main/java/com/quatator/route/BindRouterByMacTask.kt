/*
 * Waits the given time, then binds a router by MAC and serial through the user repository. It logs
 * an analytics event for the outcome and calls onFailure with the error or bindResult(true) on the
 * main thread.
 */
package com.quatator.route

import com.quatator.route.util.addSensorsEventV2
import com.quatator.route.util.checkResultCS
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun bindRouterByMacTask(time: Long, mac: String, sn: String, vm: MainViewModel, onFailure: (String) -> Unit, bindResult: (Boolean) -> Unit) {
    delay(time)
    // Colons become dashes, so AA:BB becomes AA-BB. A null response calls neither callback.
    vm.userRepository.bindRoute(mac.replace(":", "-"), sn)?.let { result ->
        result.checkResultCS(error = {
            addSensorsEventV2("APPband_router", mapOf("item" to "jin", "result" to 2, "errorcode" to it.toString()))
            onFailure(it.toString())
        }, success = {
            addSensorsEventV2("APPband_router", mapOf("item" to "jin", "result" to 1))
            withContext(Dispatchers.Main) {
                bindResult(true)
            }
        })
    }
}
