/*
 * Pairs a product id with a device limit; both are required integers with no defaults.
 */
package com.quatator.route.mode

data class CoinPayReq(
    val product_id: Int,
    val device_limit: Int,
)
