/*
 * Builds a suspend lambda that wraps mac in RouteMac and passes it to getClientList once invoked
 * with an ApiService.
 */
package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.ClientData
import com.quatator.route.mode.RouteMac

fun clientListRequest(
    mac: String
): suspend (ApiService) -> ApiResponse<List<ClientData>> = { it.getClientList(RouteMac(mac)) }
