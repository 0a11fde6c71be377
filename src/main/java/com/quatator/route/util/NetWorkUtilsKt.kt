package com.quatator.route.util

import com.blankj.utilcode.util.NetworkUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * 检测 设备网络状态(wifi or 蜂窝) 是否有网络
 */
fun getNetString(netStr : (netString : String) -> Unit){

    var netString = ""
    // The callback runs on an IO worker thread, not the main thread. It is never called if a check
    // throws.
    MainScope().launch(Dispatchers.IO) {
        try {
            logD("NetworkUtils.isWifiAvailable() : " + NetworkUtils.isWifiAvailable())
            logD("NetworkUtils.isMobileData() : " + NetworkUtils.isMobileData())
            netString = when {
                NetworkUtils.isWifiAvailable() && NetworkUtils.isMobileData() -> {
                    "WiFi + 蜂窝"
                }
                NetworkUtils.isWifiAvailable() -> {
                    "WiFi"
                }
                NetworkUtils.isMobileData() -> {
                    "蜂窝"
                }
                else -> {
                    "没有网络"
                }
            }
            netStr(netString)
        }catch (e : Exception){
            e.printStackTrace()
            logD("error : " + e.message)
        }
    }
}
