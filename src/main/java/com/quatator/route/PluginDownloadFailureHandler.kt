/*
 * Passes a plugin download failure on to the failure callback.
 */
package com.quatator.route

// Handler for plugin download failure
class PluginDownloadFailureHandler(
    private val onFailed: () -> Unit,
) {
    suspend fun handle(message: String) {
        onFailed.invoke()
    }
}
