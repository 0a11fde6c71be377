/*
 * Refreshes a router's client list by fetching clients and the acc list concurrently, collecting
 * offline acc clients and stopping failed acc entries. It then merges both lists into
 * viewModel.clientList and, in business mode, may show the new-device dialog and sync the bind
 * list.
 */
package com.quatator.route

import com.quatator.route.mode.ClientData
import com.quatator.route.ui.setClientListToBind
import com.quatator.route.ui.showNewDeviceDialog
import com.quatator.route.util.UserInfo
import com.quatator.route.util.isBusiness
import com.quatator.route.util.logD
import com.quatator.route.util.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.refreshClientList(viewModel: MainViewModel, mac: String) {

    //并发请求客户端列表与 AccList
    val clientListDeferred = async { fetchClientList(viewModel, mac) }
    val accListDeferred = async { fetchAccList(viewModel, mac) }

    // Both requests are already running, so awaiting them in turn just waits for the slower one.
    val clientListForMac = clientListDeferred.await()
    val accList = accListDeferred.await()

    logD("AccList (concurrent): ${accList}")

    //AccList 中不在线的客户端
    val deviceList = mutableListOf<ClientData>()

    accListData.value = accList

    accListData.value.forEach {
        if (it.file) {
            // Codes 0 and 1 count as success. Any other code, including a null result, shows the
            // message if one is present and stops that entry.
            if (it.result?.code == 0 || it.result?.code == 1) {
                if (!it.client.online) {
                    deviceList.add(it.client)
                }
            } else {
                //结果码不是 0 或 1 时提示并停止
                it.result?.msg?.let { it1 -> toast(it1) }
                viewModel.remoteStopAcc(it)
            }
        }
    }

    // toSet keeps one copy of entries that are equal under equals, in first-seen order.
    val savedClientList = (clientListForMac + deviceList).toSet().toList()

    // viewModel 自记 客户端列表 clientList
    val oriClientList = viewModel.clientList.value
    //通知新增设备 (only against the last list of the same router: another router's list is a first load)
    if (viewModel.isInitialLoadFinished && mac == viewModel.lastUsedMacAddress) {
        // A client is new when no client in the previous list has its MAC, and only unbound
        // clients with a hostname count.
        val newClients = savedClientList.filter {
            scannerClient -> oriClientList.none { it.mac == scannerClient.mac }
        }
        val unboundNewClients = newClients.filter { it.binding == false && it.hostname.isNotEmpty() }.toList()
        if (unboundNewClients.isNotEmpty()) {
            logD("找到新设备 ： ${unboundNewClients.first()}")
            if (isBusiness.value == true && UserInfo.hasNewClientDialogTips) {
                showNewDeviceDialog.value = true
            }
        }
    }
    // 标记初始加载完成
    if (!viewModel.isInitialLoadFinished && savedClientList.isNotEmpty()) {
        // Stays false after an empty result, so the next load is still treated as the first one.
        viewModel.isInitialLoadFinished = true
    }

    //记录当前mac 为 lastUsed
    viewModel.lastUsedMacAddress = mac

    //新完整列表保存到 viewModel
    viewModel.clientList.value = savedClientList

    if (isBusiness.value == true) {
        //同步待绑定的客户端列表
        setClientListToBind(viewModel.clientList.value)
    }
}
