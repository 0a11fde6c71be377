/*
 * Packs gameId and areaId into a SpeedIpReq; unlike the other calls here, the result is an
 * ApiPcResponse.
 */
package com.quatator.route.mode

import com.quatator.route.base.ApiPcResponse
import com.quatator.route.base.ApiService

suspend fun ApiService.speedIp(gameId: Int, areaId: Int): ApiPcResponse<List<SpeedIpData>> {
    return getSpeedIp(SpeedIpReq(gameId, areaId))
}
