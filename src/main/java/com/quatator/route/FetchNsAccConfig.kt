/*
 * Fetches the encrypted accelerator config for a game and server from userRepository, AES-decrypts
 * it and parses it with Gson into NsConfigData. It then overwrites acc_config with proxy addresses
 * built from the chosen node and the local network, and delivers the result through callback.
 */
package com.quatator.route

import com.google.gson.Gson
import com.quatator.nsproxylibrary.NsConfigData
import com.quatator.route.base.ApiResult
import com.quatator.route.mode.GameData
import com.quatator.route.mode.NodeData
import com.quatator.route.util.aesDecrypt
import com.quatator.route.util.NetWorkUtils
import com.quatator.route.util.logD

// 获取加速配置
suspend fun MainViewModel.fetchNsAccConfig(
    game: GameData,
    serverId: String,
    accountString: String,
    passString: String,
    sourceType: String,
    node: NodeData.NodeNew.Node,
    onFailed: (Boolean) -> Unit,
    callback: (NsConfigData) -> Unit
) {
    val accResult = userRepository.getNsAccInfo(game.game_id.toString(), serverId)
    accResult?.let {
        if (it is ApiResult.Success) {
            it.data?.let {
                val nsConfigData = Gson().fromJson(aesDecrypt(it), NsConfigData::class.java)
                // The "热点" source type uses a fixed HTTP proxy address; any other value derives
                // the host from the device's DHCP info text.
                val httpIp = if (sourceType == "热点") {
                    "6.6.6.6:8088"
                } else {
                    NetWorkUtils.getDhcpInfo().toString()
                        .split("gateway")[0]
                        .split("ipaddr")[1]
                        .trim() + ":8088"
                }
                logD("httpIp : $httpIp")
                // The SOCKS5 and download proxies both use the node IP on port 9999; is_wifi is
                // true for every source type except "热点".
                val accConfig = NsConfigData.AccConfig(
                    socks5_proxy_addr = "${node.node_ip}:9999",
                    http_proxy_addr = httpIp,
                    download_proxy_addr = "${node.node_ip}:9999",
                    user_name = accountString,
                    user_pwd = passString,
                    is_wifi = sourceType != "热点"
                )
                // Only acc_config is replaced; other decrypted fields pass through unchanged.
                callback(nsConfigData.copy(acc_config = accConfig))
            }

        } else if (it is ApiResult.Error) {
            // onFailed fires only on Error; a null result or null data calls neither callback.
            onFailed(true)
        }
    }
}
