/*
 * Wraps the router's Wi-Fi settings as a WIFI list of ssid and password pairs.
 */
package com.quatator.route.mode

/**
 * 修改路由器密码
 */
data class WifiData(
    val WIFI: List<WIFID>
) {
    /**
     * One network in the WIFI list.
     */
    data class WIFID(
        val password: String,
        val ssid: String
    )
}
