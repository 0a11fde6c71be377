/*
 * Fetches the bind state of a router by its MAC address and gives the response to checkResultCS,
 * which chooses between the error toast and handleBindResult.
 */
package com.quatator.route

import com.quatator.route.mode.RouterInfo
import com.quatator.route.util.checkResultCS
import java.util.Locale

suspend fun MainViewModel.checkBindState(routerInfo: RouterInfo?,goNextStep:()->Unit) {
    // Resets the counter that retryBindState checks against MAX_RETRIES.
    errTime = 0
    if (routerInfo == null) return
    // Normalizes the MAC, for example "aa:bb:cc:dd:ee:ff" becomes "AA-BB-CC-DD-EE-FF". A missing
    // MAC ends the check.
    val mac = routerInfo.mac?.uppercase(Locale.ROOT)?.replace(":", "-") ?: return
    val result = userRepository.getBindState(mac)
    result?.let {
        it.checkResultCS(
            { showBindStateError() },
            { handleBindResult(it,goNextStep) }
        )
    }
}
