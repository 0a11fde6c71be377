/*
 * Binds, unbinds or renames clients via UserRepository, then reloads the router's client list
 * after each successful change. Each action runs in launch; its success callback calls
 * updateClientList, which drops clients whose os is "linux" and passes the rest to
 * setClientListToBind on the main thread before onSuccess.
 */
package com.quatator.route

import com.quatator.route.base.BaseGameViewModel
import com.quatator.route.mode.BindClientReq
import com.quatator.route.mode.BindEditReq
import com.quatator.route.mode.ClientData
import com.quatator.route.ui.chooseRouter
import com.quatator.route.ui.setClientListToBind
import com.quatator.route.util.checkResultCS
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BindViewModel : BaseGameViewModel() {

    private val userRepository: UserRepository by lazy {
        UserRepository()
    }

    fun bindOrUnbind(
        data: BindClientReq,
        mac: String,
        onSuccess: () -> Unit
    ) {
        launch {
            // A null result from bindClient skips the refresh, so onSuccess never runs.
            userRepository.bindClient(data)?.checkResultCS(
                success = {
                    updateClientList(mac, onSuccess)
                }
            )
        }
    }

    fun bindEdit(
        id: Int,
        hostname: String,
        onSuccess: () -> Unit
    ) {
        launch {
            // Refreshes with the selected router's route_mac, or an empty string when no router is
            // chosen.
            userRepository.bindClientEdit(BindEditReq(id, hostname))?.checkResultCS(
                success = {
                    var routeMac = chooseRouter.value?.route_mac ?: ""
                    updateClientList(routeMac, onSuccess)
                }
            )
        }
    }

    fun updateClientList(mac: String, onSuccess: () -> Unit) {
        launch {
            var clients: List<ClientData> = emptyList()
            // On error nothing is published and onSuccess is not called; the list resets only
            // locally.
            userRepository.getBusinessClientList(mac)?.checkResultCS(
                error = {
                    clients = emptyList()
                },
                success = { data: List<ClientData>? ->
                    clients = data?.filter { it.os != "linux" } ?: emptyList()
                    withContext(Dispatchers.Main) {
                        setClientListToBind(clients)
                        onSuccess.invoke()
                    }
                }
            )
        }
    }

}
