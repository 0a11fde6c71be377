/*
 * Carries a nullable route name, and a firmware value that is null when omitted.
 */
package com.quatator.route.mode

data class PluginDownloadReq(
    val route_name: String?,
    val firmware: String? = null
)
