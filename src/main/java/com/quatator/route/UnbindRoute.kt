/*
 * Wraps id in an IdReq body for the receiver's unbindRoute call.
 */
package com.quatator.route

import com.quatator.route.base.ApiService
import com.quatator.route.mode.IdReq

suspend fun ApiService.unbindRoute(id: Int) = unbindRoute(IdReq(id))
