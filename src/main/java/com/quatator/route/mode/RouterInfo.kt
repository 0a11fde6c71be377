/*
 * Holds a router's mac, sn, version and model, returned via getRouterInfo for a caller-supplied
 * url.
 */
package com.quatator.route.mode

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService

data class RouterInfo(
    val mac: String,
    val sn: String,
    val version: String,
    val model:String
)

suspend fun ApiService.routerInfo(url: String): ApiResponse<RouterInfo> {
    return getRouterInfo(url)
}
