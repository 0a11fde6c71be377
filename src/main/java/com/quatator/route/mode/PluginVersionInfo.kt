/*
 * Holds a message, a plugin version and the last force version, all non-null strings.
 */
package com.quatator.route.mode

data class PluginVersionInfo(
    val msg: String,
    val plugin_version: String,
    val last_force_version: String
)
