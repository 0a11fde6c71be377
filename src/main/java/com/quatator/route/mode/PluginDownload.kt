/*
 * Wraps routeName in a PluginDownloadReq so callers pass a plain string to getPluginDownload.
 */
package com.quatator.route.mode

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService

suspend fun ApiService.pluginDownload(routeName: String): ApiResponse<PluginDownloadData> {
    return getPluginDownload(PluginDownloadReq(routeName))
}
