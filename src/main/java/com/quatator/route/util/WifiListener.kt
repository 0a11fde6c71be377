/*
 * Tracks the Wi-Fi gateway address. wifiGateway formats the DHCP gateway as dotted text.
 * listenWifi registers a Wi-Fi network callback that stores the address in the shared gateway and
 * then asks the router there for its identity, each event on its own IO coroutine.
 */
package com.quatator.route.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import com.quatator.route.App
import com.quatator.route.ui.gateway
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 当前 Wi-Fi 的 DHCP 网关，例如 "192.168.1.1"；没有 Wi-Fi 时为 ""。
 */
fun wifiGateway(): String {
    val wifiManager = App.CONTEXT.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    // DhcpInfo 的地址是小端序的 int
    val g = wifiManager.dhcpInfo?.gateway ?: 0
    return if (g == 0) "" else "${g and 0xFF}.${g shr 8 and 0xFF}.${g shr 16 and 0xFF}.${g ushr 24 and 0xFF}"
}

/**
 * 监听 Wi-Fi：连上或断开时从 DHCP 信息更新 [gateway]，再向网关的路由器查询其身份
 * （connectionRouterInfo）。注册时若已连着 Wi-Fi，先查询一次。
 */
fun listenWifi() {
    val connectivityManager =
        App.CONTEXT.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val request = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .build()
    connectivityManager.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            MainScope().launch(Dispatchers.IO) {
                // gateway is written from IO threads by each callback and by the initial check, so
                // whichever write finishes last is the value kept.
                gateway = wifiGateway()
                logD("wifi available, gateway : $gateway")
                refreshRouterInfoOnAvailable()
            }
        }

        override fun onLost(network: Network) {
            MainScope().launch(Dispatchers.IO) {
                // After a loss the DHCP info may already be gone, which leaves gateway as "".
                gateway = wifiGateway()
                logD("wifi lost, gateway : $gateway")
                refreshRouterInfoOnLost()
            }
        }
    })
    val current = wifiGateway()
    if (current.isNotEmpty()) {
        MainScope().launch(Dispatchers.IO) {
            gateway = current
            refreshRouterInfoOnAvailable()
        }
    }
}
