package com.quatator.route.mode

/**
 * Equality compares mac, sn, version and model together; none may be null.
 */
data class RouterInfo(
    val mac: String,
    val sn: String,
    val version: String,
    val model:String
)
