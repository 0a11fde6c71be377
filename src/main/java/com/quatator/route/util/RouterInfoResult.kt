/*
 * Either a model string with optional raw data, or an error message.
 */
package com.quatator.route.util

sealed class RouterInfoResult {
    data class Success(val model: String, val rawData: String? = null) : RouterInfoResult()
    data class Error(val message: String) : RouterInfoResult()
}
