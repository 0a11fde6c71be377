package com.quatator.route.util

/**
 * success is true only for a ping that exited 0. time holds text such as "12.3 ms" or the "999 ms"
 * sentinel.
 */
data class PingResult(
    val success: Boolean,
    val time: String,
    val ttl: String
)
