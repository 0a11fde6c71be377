/*
 * Fetches the client list for a MAC from the business or the regular endpoint, depending on
 * isBusiness, and drops clients whose os is linux.
 */
package com.quatator.route

import com.quatator.route.base.ApiResult
import com.quatator.route.mode.ClientData
import com.quatator.route.util.isBusiness
import kotlin.jvm.internal.Ref

suspend fun fetchClientList(viewModel: MainViewModel, mac: String): List<ClientData> {
    val clientListForMac = Ref.ObjectRef<List<ClientData>>()
    clientListForMac.element = emptyList()

    // Only true selects the business endpoint, while false or null use the regular one.
    if (isBusiness.value == true) {
            viewModel.userRepository.getBusinessClientList(mac).run {
                if (this is ApiResult.Success) {
                    clientListForMac.element = this.data?.filter { it.os != "linux" } ?: emptyList()
                } else if (this is ApiResult.Error) {
                    clientListForMac.element = emptyList()
                }
            }

    } else {
            viewModel.userRepository.getClientList(mac).run {
                if (this is ApiResult.Success) {
                    // The regular response can hold null entries, which are removed before the
                    // linux filter, and null data gives an empty list.
                    clientListForMac.element = this.data?.filterNotNull()?.filter { it.os != "linux" } ?: emptyList()
                } else if (this is ApiResult.Error) {
                    clientListForMac.element = emptyList()
                }
            }
    }
    return clientListForMac.element
}
