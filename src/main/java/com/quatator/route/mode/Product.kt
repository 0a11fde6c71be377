/*
 * Describes one product offer as an immutable value: prices, display texts, store ids and the
 * gifts bundled with it.
 */
package com.quatator.route.mode

data class Product(
    val act_name: String,
    val apple_id: String,
    val discount_text: String,
    val expired_time_hours: Int,
    val gifts: List<Gift>,
    val google_id: String,
    val id: Int,
    val origin_price: Int,
    val product_desc: String,
    val product_name: String,
    val product_price: Float,
    val rate_price: Int,
    val sale_text: String
){
    /**
     * Nested gift entry; two gifts are equal when all four fields match.
     */
    data class Gift(
        val brand: String,
        val duration: Int,
        val expire: Int,
        val unit: String
    )
}
