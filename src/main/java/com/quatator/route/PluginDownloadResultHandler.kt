/*
 * Sends downloaded plugin data to the view model's installer. Connect type 1 installs over SSH and
 * type 2 over telnet. Both use the shared gateway, the selected router name, the stored
 * credentials and the same callbacks.
 */
package com.quatator.route

import com.quatator.route.mode.PluginDownloadData
import com.quatator.route.ui.gateway
import com.quatator.route.ui.InstallPluginRouterName

// Handler for plugin download result
class PluginDownloadResultHandler(
    private val model: MainViewModel,
    private val account: String,
    private val password: String,
    private val onFailed: () -> Unit,
    private val onSuccess: () -> Unit,
) {
    suspend fun handle(data: PluginDownloadData?) {
        // If data is null or connect_type is any other value, nothing happens and neither callback
        // fires.
        if (data != null) {
            // InstallPluginRouterName.value!! throws if no router name has been set before this
            // runs.
            when (data.connect_type) {
                1 -> model.downloadAndExecutePluginViaSsh(
                    gateway,
                    data.script_url,
                    InstallPluginRouterName.value!!,
                    account,
                    password,
                    onFailed,
                    onSuccess
                )

                2 -> model.connectToTelnetServer(
                    gateway,
                    data.script_url,
                    InstallPluginRouterName.value!!,
                    account,
                    password,
                    onFailed,
                    onSuccess
                )
            }
        }
    }
}
