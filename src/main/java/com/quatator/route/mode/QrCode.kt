package com.quatator.route.mode

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService

/**
 * Body is typed Any?, so callers must cast it; routeMac and sn are not checked.
 */
suspend fun ApiService.qrCode(routeMac: String, sn: String): ApiResponse<Any?> {
    return getQrCode(routeMac, sn)
}
