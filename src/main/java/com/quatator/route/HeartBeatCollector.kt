/*
 * Collects heartbeat results from a flow, applies each one through checkResultCS and
 * refreshHeartbeatInfo, and then asks the view model for notifications.
 */
package com.quatator.route

import com.quatator.route.base.ApiResult
import com.quatator.route.mode.LoginResultData
import com.quatator.route.util.checkResultCS
import kotlinx.coroutines.flow.FlowCollector

class HeartBeatCollector(private val viewModel: MainViewModel) :
    FlowCollector<ApiResult<LoginResultData.UserInfo?>?> {
    override suspend fun emit(value: ApiResult<LoginResultData.UserInfo?>?) {
        // Null emissions are ignored. The heartbeat refresh runs only through checkResultCS's
        // callback.
        value?.checkResultCS { value ->
            refreshHeartbeatInfo(value)
        }
        // Runs after every emission, null ones included.
        viewModel.getNotify()
    }
}
