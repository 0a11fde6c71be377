/*
 * Describes a plugin's identifiers, version, route name, firmware, message, URLs and connect type.
 */
package com.quatator.route.mode

data class PluginDownloadData(
    val firmware: String,
    val id: Int,
    val plugin_url: String,
    val plugin_version: String,
    val route_name: String,
    val msg: String,
    val script_url: String,
    val connect_type: Int
)
