/*
 * Carries a required route_mac; sn and web_password default to empty strings and stay mutable.
 */
package com.quatator.route.mode

data class BindRouteReq(
    val route_mac: String,
    var sn: String = "",
    var web_password: String = ""
)
