/*
 * Pairs a server id and a game id in mutable var properties.
 */
package com.quatator.route.mode

data class NodesReq(
    var server_id: Int,
    var game_id: Int
)
