/*
 * Passes rm and sn positionally to ApiService.getWEBPwd and returns its WebPwdData response
 * unchanged.
 */
package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.WebPwdData

/**
 * 获取路由器登录密码
 */
internal suspend fun ApiService.webPwdCall(
    rm: String,
    sn: String
): ApiResponse<WebPwdData> {
    return getWEBPwd(rm, sn)
}
