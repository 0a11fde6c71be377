/*
 * Returns a suspend lambda that calls getNotify, with no arguments, on the given ApiService.
 */
package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.NotifyDataItem

fun notifyRequest(): suspend (ApiService) -> ApiResponse<List<NotifyDataItem>> = {
    it.getNotify()
}
