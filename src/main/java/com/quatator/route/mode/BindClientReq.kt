/*
 * Pairs the required route_mac with nullable Binding and id lists; every Binding field is
 * required.
 */
package com.quatator.route.mode

data class BindClientReq(
    val bindings: List<Binding>?,
    val ids: List<Int>?,
    val route_mac: String
) {
    data class Binding(
        val hostname: String,
        val `interface`: String,
        val ip: String,
        val mac: String,
        val os: String
    )
}
