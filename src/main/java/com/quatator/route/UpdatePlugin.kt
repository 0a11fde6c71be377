/*
 * Passes the mac string unchanged to the receiver's updatePlugin call.
 */
package com.quatator.route

import com.quatator.route.base.ApiService

suspend fun ApiService.updatePlugin(mac: String) =
    updatePlugin(mac)
