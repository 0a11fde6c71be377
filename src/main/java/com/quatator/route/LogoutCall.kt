package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.LogoutReqData

// The first parameter of ApiService.logout keeps its default value
internal suspend fun ApiService.logoutCall(
    code: String
): ApiResponse<*> {
    // The code travels inside LogoutReqData; naming data skips the first parameter.
    return logout(data = LogoutReqData(code))
}
