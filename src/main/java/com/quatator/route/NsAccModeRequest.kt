/*
 * Defers a getNsAccMode call with gameId and the fixed string "android", returning NSMode.
 */
package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.NSMode

fun nsAccModeRequest(gameId: String): suspend (ApiService) -> ApiResponse<NSMode> = { it.getNsAccMode(gameId, "android") }
