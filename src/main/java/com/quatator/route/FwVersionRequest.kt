/*
 * Returns a suspend lambda that calls getFwVersion on whichever ApiService it is given.
 */
package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.FwVersionData

fun fwVersionRequest(): suspend (ApiService) -> ApiResponse<FwVersionData> = { it.getFwVersion() }
