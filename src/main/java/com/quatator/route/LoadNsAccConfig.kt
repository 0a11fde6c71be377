/*
 * Prepares a game's acceleration config for one server. It looks up the node and records that
 * node's reported delay as the ping value. It then stores the node IP, starts pinging, and fetches
 * socks5 credentials for the view model.
 */
package com.quatator.route

import com.quatator.nsproxylibrary.NsConfigData
import com.quatator.route.base.ApiResult
import com.quatator.route.mode.GameData
import com.quatator.route.ns.getNodes
import com.quatator.route.ns.getSocks5Info
import com.quatator.route.util.TestSpeedUtil
import com.quatator.route.util.UserInfo
import com.quatator.route.util.logD

suspend fun loadNsAccConfig(
    serverId: String,
    game: GameData,
    onFailed: (Boolean) -> Unit,
    viewModel: MainViewModel,
    selectedOption: String,
    onResult: (NsConfigData) -> Unit
) {
    // serverId must parse as an integer, or toInt throws before any callback runs; a missing node
    // reports onFailed(false).
    val node = getNodes(serverId.toInt(), game.game_id)
    if (node == null) {
        onFailed(false)
        return
    }
    val speedIpDataResult =
        viewModel.userRepository.getSpeedIp(game.game_id, serverId.toInt())
    when (speedIpDataResult) {
        is ApiResult.Success -> {
            val list = speedIpDataResult.data
            logD("getSpeedIp : $list")
            if (list != null) {
                logD("node : $node")
                // Entries match by node_name against MachineId, and no match or a null delay sets
                // nodePing to 0. An Error result or a null list leaves nodePing unchanged.
                val speedIpData = list.find { it.node_name == node.MachineId }
                val delay = speedIpData?.delay
                logD("getSpeedIp delay  : $delay")
                TestSpeedUtil.nodePing = delay?.toInt() ?: 0
            }
        }

        is ApiResult.Error -> speedIpDataResult.exception.message

        else -> Unit
    }
    UserInfo.nodeIp = node.node_ip
    TestSpeedUtil.startPing(false)

    // The socks5 credentials and the chosen mode ("热点" or "Wi-Fi") go into the game's config.
    // Both socks5 failure paths call onFailed(true).
    getSocks5Info(node, game, serverId, { account, pass ->
        viewModel.fetchNsAccConfig(game, serverId, account, pass, selectedOption, node, onFailed, onResult)
    }, { onFailed(true) })
}
