/*
 * Passes phone, randstr and ticket positionally to ApiService.logoutSendCode, returning its
 * untyped-body response.
 */
package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService

internal suspend fun ApiService.logoutSendCodeCall(
    phone: String,
    randstr: String,
    ticket: String
): ApiResponse<*> {
    return logoutSendCode(phone, randstr, ticket)
}
