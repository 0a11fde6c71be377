/*
 * Passes rm and sn positionally to ApiService.getWifiPwd; the result is returned without any
 * checks.
 */
package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.WifiData

/**
 * 查询wifi.
 */
internal suspend fun ApiService.wifiPwdCall(
    rm: String,
    sn: String
): ApiResponse<WifiData> {
    return getWifiPwd(rm, sn)
}
