/*
 * Holds proxy account settings, optional download-domain patterns and optional game server address
 * lists; the outer class and both nested classes are Serializable, so the whole tree serializes
 * together.
 */
package com.quatator.nsproxylibrary

import java.io.Serializable

data class NsConfigData(
    val acc_config: AccConfig,
    val download_domain_regex: List<String>?,
    val game_server_addr: GameServerAddr
) :  Serializable {
    data class GameServerAddr(
        val tcp_addr: List<String>?,
        val udp_addr: List<String>?,
    ) : Serializable

    data class AccConfig(
        var download_proxy_addr: String,
        var http_proxy_addr: String,
        var socks5_proxy_addr: String,
        var user_name: String,
        var user_pwd: String,
        var up_rate: Int = 600,
        var down_rate: Int = 600,
        var log_level: String = "warning",
        var is_wifi: Boolean = false,
    ) : Serializable
}
