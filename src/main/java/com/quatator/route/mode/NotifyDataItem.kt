/*
 * Immutable record of one event code with its mac, route name and timestamp.
 */
package com.quatator.route.mode

data class NotifyDataItem(
    val event: Int,
    val mac: String,
    val route_name: String,
    val timestamp: Int
)
