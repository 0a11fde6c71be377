/*
 * Reports whether the device's Wi-Fi hotspot is on by calling WifiManager's hidden isWifiApEnabled
 * through reflection.
 */
package com.quatator.route.util

import android.content.Context
import android.net.wifi.WifiManager
import com.quatator.route.App

/** Whether this phone's Wi-Fi hotspot is on (WifiManager.isWifiApEnabled, a hidden API). */
fun isWifiApOpen(): Boolean {
    val wifiManager = App.CONTEXT.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    return try {
        val method = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
        method.isAccessible = true
        method.invoke(wifiManager) as Boolean
    } catch (e: Exception) {
        // Any failure of the reflective call, such as a missing or blocked method, is read as off.
        false
    }
}
