/*
 * Request body carrying a game id and area id, both required integers.
 */
package com.quatator.route.mode

data class SpeedIpReq(
    val game_id: Int,
    val area_id: Int
)
