/*
 * Request body whose phone, user_id and token default to the UserInfo values read when each
 * instance is built.
 */
package com.quatator.route.mode

import com.quatator.route.util.UserInfo

data class AccReq(
    val client: String,
    val channel: String,
    val game_id: String,
    val area_id: String,
    val phone: String = UserInfo.phone,
    val user_id: String = UserInfo.userId,
    val token: String = UserInfo.token
)
