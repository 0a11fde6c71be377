package com.quatator.route.mode

/**
 *
 * 更新路由密码
 *
 */
data class WebPwdData(
    val WEBPW: String
)
