/*
 * Extension on ApiService returning getNsGameList's GameData list response unchanged.
 */
package com.quatator.route.mode

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService

suspend fun ApiService.nsGameList(): ApiResponse<List<GameData>> {
    return getNsGameList()
}
