/*
 * Response envelope that wraps one AccListData with a status code and message.
 */
package com.quatator.route.mode

data class AccResultData(
    val code: Int,
    val data: AccListData,
    val msg: String
)
