/*
 * Defers a getNsAccInfo call with gameId, serverId and the fixed string "android".
 */
package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService

fun nsAccInfoRequest(gameId: String, serverId: String): suspend (ApiService) -> ApiResponse<String> = { it.getNsAccInfo(gameId, serverId, "android") }
