package com.quatator.route.mode

/**
 * 检验路由密码是否正确
 */
data class VerifyPassData(
    val pass: Boolean
)
