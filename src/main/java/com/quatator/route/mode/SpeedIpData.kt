/*
 * Carries one node's name, its IP list, and its delay and packet values as strings.
 */
package com.quatator.route.mode

data class SpeedIpData(
    val delay: String,
    val node_ip_list: List<String>,
    val node_name: String,
    val packet: String
)
