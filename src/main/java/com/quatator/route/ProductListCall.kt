/*
 * Forwards productType as-is to ApiService.productList and returns the product list response
 * unchanged.
 */
package com.quatator.route

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.Product

// 查询产品列表
internal suspend fun ApiService.productListCall(
    productType: Int,
): ApiResponse<List<Product>> {
    return productList(productType)
}
