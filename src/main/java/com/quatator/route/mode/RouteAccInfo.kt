/*
 * Wraps mac in RouteMac for getRouteAccInfo; callers must cast the Any? body.
 */
package com.quatator.route.mode

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService

suspend fun ApiService.routeAccInfo(mac: String): ApiResponse<Any?> {
    return getRouteAccInfo(RouteMac(mac))
}
