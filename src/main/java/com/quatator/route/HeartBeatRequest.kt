/*
 * Returns a suspend lambda that passes the token to heartBeat and yields LoginResultData.UserInfo.
 */
package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.LoginResultData

fun heartBeatRequest(token: String): suspend (ApiService) -> ApiResponse<LoginResultData.UserInfo> = {
    it.heartBeat(token)
}
