package com.quatator.route.mode

/**
 *获取更新返回的数据
 */
data class UpdateV2Data(
    val id: Int,
    val build_num: Int,
    val desc: String,
    val update_logic: Int,
    val file_url: String,
    val is_upgrade: Boolean,
    val update_msg: String
)
