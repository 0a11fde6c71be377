package com.quatator.route.mode

import com.quatator.route.base.ApiResponse
import com.quatator.route.base.ApiService
import com.quatator.route.mode.PluginDownloadData
import com.quatator.route.mode.PluginDownloadReq

/**
 * Wraps routeName in a PluginDownloadReq; blank names are not rejected here.
 */
suspend fun ApiService.pluginDownload(routeName: String): ApiResponse<PluginDownloadData> {
    return getPluginDownload(PluginDownloadReq(routeName))
}
