/*
 * Extension on ApiService returning getRouterList's RouterListData list response unchanged.
 */
package com.quatator.route.mode

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService

suspend fun ApiService.routerList(): ApiResponse<List<RouterListData>> {
    return getRouterList()
}
