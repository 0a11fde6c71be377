/*
 * Wraps id in a StopReq body for the receiver's remoteStopAcc call, with route_mac and service
 * unchanged.
 */
package com.quatator.route

import com.quatator.route.base.ApiService
import com.quatator.route.mode.StopReq

suspend fun ApiService.remoteStopAcc(
    route_mac: String,
    service: String,
    id: Int
) = remoteStopAcc(route_mac, service, body = StopReq(id))
