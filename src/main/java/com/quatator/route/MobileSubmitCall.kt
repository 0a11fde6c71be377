/*
 * Wraps the five order arguments into a single OrderDataReq and submits it through
 * ApiService.mobileSubmit, returning the OrderDataV2 response.
 */
package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.OrderDataReq
import com.quatator.route.mode.OrderDataV2

// 创建订单
internal suspend fun ApiService.mobileSubmitCall(
    productId: Int,
    gift: String,
    payWay: String,
    deviceLimit: Int,
    useExchangeCoin: Boolean
): ApiResponse<OrderDataV2> {
    // Camel-case parameters map onto the snake_case request fields by name.
    return mobileSubmit(
        OrderDataReq(
            product_id = productId,
            gift = gift,
            pay_way = payWay,
            device_limit = deviceLimit,
            use_exchange_coin = useExchangeCoin
        )
    )
}
