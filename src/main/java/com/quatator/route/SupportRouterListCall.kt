/*
 * Takes no arguments and returns whatever ApiService.getSupportRouterList yields, without
 * inspecting or altering the response.
 */
package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.SupportRouterListData

/**
 * 查询支持的路由器列表.
 */
internal suspend fun ApiService.supportRouterListCall(): ApiResponse<SupportRouterListData> {
    return getSupportRouterList()
}
