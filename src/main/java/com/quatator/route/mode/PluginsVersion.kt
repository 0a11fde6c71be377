/*
 * Returns getPluginsVersion's response unchanged: a map from string keys to PluginVersionInfo.
 */
package com.quatator.route.mode

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService

suspend fun ApiService.pluginsVersion(): ApiResponse<Map<String, PluginVersionInfo>> {
    return getPluginsVersion()
}
