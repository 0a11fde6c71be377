/*
 * Wraps id in a StopReq body and sends it with url to the receiver's stopAcc.
 */
package com.quatator.route

import com.quatator.route.base.ApiService
import com.quatator.route.mode.StopReq

suspend fun ApiService.stopAcc(url: String, id: Int) = stopAcc(url, StopReq(id))
