/*
 * Wraps only os in GetGameReq and defers the getGameList call until the returned lambda runs.
 */
package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.GameData
import com.quatator.route.mode.GetGameReq

fun gameListRequest(os: String): suspend (ApiService) -> ApiResponse<List<GameData>> = {
    it.getGameList(GetGameReq(os))
}
