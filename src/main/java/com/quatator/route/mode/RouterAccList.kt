/*
 * Wraps mac in RouteMac and returns getRouterAccList's AccListData list response unchanged.
 */
package com.quatator.route.mode

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService

suspend fun ApiService.routerAccList(mac: String): ApiResponse<List<AccListData>> {
    return getRouterAccList(RouteMac(mac))
}
