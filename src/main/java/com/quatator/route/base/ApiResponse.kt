package com.quatator.route.base

/**
 * The cloud API's envelope: code 0/200 is success, data the payload, msg or info the message.
 */
data class ApiResponse<out T>(
    val code: Int = 0,
    val msg: String? = null,
    val data: T? = null,
    val info: String? = null,
)

/**
 * The envelope of the PC-style endpoints: code, info and the payload in result.
 */
data class ApiPcResponse<out T>(
    val code: Int = 0,
    val info: String? = null,
    val result: T? = null,
)

/**
 * The SOCKS5 credentials answer has the shape of [com.quatator.route.mode.OkResponseSocks5].
 */
typealias ApiResponseSocks5 = com.quatator.route.mode.OkResponseSocks5
