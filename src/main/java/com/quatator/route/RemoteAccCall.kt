package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.AccReq
import com.quatator.route.mode.AccResultData

// The third and fourth parameters of ApiService.remoteAcc keep their default values
internal suspend fun ApiService.remoteAccCall(
    routeMac: String,
    service: String,
    data: AccReq
): ApiResponse<AccResultData> {
    // Naming body lets it bind past the defaulted third and fourth parameters.
    return remoteAcc(routeMac, service, body = data)
}
