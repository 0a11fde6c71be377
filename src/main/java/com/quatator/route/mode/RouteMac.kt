/*
 * Wraps a single router MAC string as an immutable value with field-wise equality.
 */
package com.quatator.route.mode

data class RouteMac(val route_mac:String)
