/*
 * Holds order response fields, each of which may be null.
 */
package com.quatator.route.mode

import com.google.gson.annotations.SerializedName

data class OrderDataV2(
    val ret: String?,
    val sn: String?,
    val appId: String?,
    val nonceStr: String?,
    @SerializedName("package")
    val pack: String?,
    val prepayId: String?,
    val sign: String?,
    val timeStamp: String?
)
