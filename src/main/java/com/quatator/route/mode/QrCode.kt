package com.quatator.route.mode

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService

/**
 * Body is typed Any?, so callers must cast it; rm and sn are not checked.
 */
suspend fun ApiService.qrCode(rm: String, sn: String): ApiResponse<Any?> {
    return getQrCode(rm, sn)
}
