/*
 * Wraps a single device_limit integer with no default, so every instance must supply it.
 */
package com.quatator.route.mode

data class DeviceNumData(
    val device_limit: Int
)
