/*
 * Holds a login result: a token, a nested UserInfo record, free time, a new-user flag and a time
 * string, all nullable at top level.
 */
package com.quatator.route.mode

data class LoginResultData(
    val token : String?,
    val user_info : UserInfo?,
    val free_time : Int?,
    val new_user: Boolean?,
    val now_time: String?
) {
    /**
     * user_id is the only mutable field; pc_vip_time, mobile_vip_time, cur_timestamp,
     * exchange_coin and device_limit are the only non-nullable ones.
     */
    data class UserInfo(
        val nick_name : String?,
        val user_account : String?,
        var user_id : String?,
        val user_status : Int?,
        val head_image_url : String?,
        val user_type: String?,  // 用户等级 0免费用户 1vip用户 2内部用户
        val total_minutes : String?,     //vip剩余时间
        val vpn_special_time : Long?,    //vpn测速有效时间
        val pc_vip_time: String,    //pc vip时间,格式 2022-11-11
        val mobile_vip_time: String,
        val cur_timestamp: Long,
        val exchange_coin: Int,
        val device_limit: Int,
        val start_mobile_time : String?,
        val expired_mobile_time : String?
    )
}
