/*
 * Packs os and id into GetGameReq, and the returned suspend lambda sends it through getGameDetail
 * when invoked.
 */
package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.GameData
import com.quatator.route.mode.GetGameReq

fun gameDetailRequest(os: String, id: Int): suspend (ApiService) -> ApiResponse<GameData> = { it.getGameDetail(GetGameReq(os, id)) }
