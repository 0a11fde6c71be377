package com.quatator.route.util

/**
 * type is true only for a ping that exited 0. time holds text such as "12.3 ms" or the "999 ms"
 * sentinel.
 */
data class PingResult(
    val type: Boolean,
    val time: String,
    val ttl: String
)
