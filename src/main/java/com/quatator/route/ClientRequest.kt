/*
 * Returns a suspend lambda that calls getClient with the given url and the fixed string "all".
 */
package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.ClientData

fun clientRequest(url: String): suspend (ApiService) -> ApiResponse<List<ClientData>> = {
    it.getClient(url, "all")
}
