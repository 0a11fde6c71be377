package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.LoginResultData

// The first parameter of ApiService.login keeps its default value
internal suspend fun ApiService.loginCall(
    phone: String,
    code: String
): ApiResponse<LoginResultData> {
    // Named arguments are needed so the skipped first parameter keeps its default.
    return login(phone = phone, code = code)
}
