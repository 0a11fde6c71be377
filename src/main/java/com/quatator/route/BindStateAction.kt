/*
 * Looks up the device's bind state, by MAC through the repository when one is known and otherwise
 * from the gateway's device endpoint, handing each result to checkResultCS callbacks.
 */
package com.quatator.route

import com.quatator.route.ui.gateway
import com.quatator.route.util.checkResultCS

/*
* 绑定当前设备链接状态
*/
suspend fun bindStateAction(
    viewModel: MainViewModel,
    mac: String,
    delay: Long,
    goBindAction: () -> Unit
) {
    if (mac.isNotEmpty()) {
        // The MAC is sent dash-separated, e.g. AA:BB becomes AA-BB.
        viewModel.userRepository.getBindState(mac.replace(":", "-"))?.run {
            checkResultCS(
                { reportBindStateFailure() },
                { applyBindResult(it, goBindAction) }
            )
        }
    } else {
        // 未知 mac 时直接向网关查询路由信息
        viewModel.userRepository.getRouterInfo("http://$gateway:5566/device")?.run {
            checkResultCS(
                { viewModel.retryBindState(delay, goBindAction) },
                { viewModel.checkBindState(it, goBindAction) }
            )
        }
    }
}
