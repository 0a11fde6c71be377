/*
 * Holds order request parameters; order_channel is "mobile" unless another value is given.
 */
package com.quatator.route.mode

data class OrderDataReq(
    val product_id: Int,
    val order_channel: String = "mobile",
    val gift: String,
    val pay_way: String?,
    val device_limit: Int,
    val use_exchange_coin: Boolean?
)
