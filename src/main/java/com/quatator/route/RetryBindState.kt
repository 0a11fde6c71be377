/*
 * Clears the connected router info, then waits and calls getBindState again while errTime stays
 * below MAX_RETRIES.
 */
package com.quatator.route

import com.quatator.route.ui.connectionRouterInfo
import kotlinx.coroutines.delay

suspend fun MainViewModel.retryBindState(interval: Long,goNextStep:()->Unit) {
    connectionRouterInfo.value = null
    // An interval of zero disables retrying.
    if(interval != 0L && errTime < MAX_RETRIES){
        delay(interval)
        errTime++
        getBindState(delay = interval, goBindAction = goNextStep)
    }
}
