/*
 * Chooses router icons, reads current and latest firmware versions, and decides whether an update
 * is offered or forced. For own boxes (is_jin) it compares fwversion with lastFwVersion; for
 * partner routers it compares the plugin version with the lastPluginsVersion entry for the model.
 */
package com.quatator.route.util

import com.quatator.route.R
import com.quatator.route.lastFwVersion
import com.quatator.route.lastPluginsVersion
import com.quatator.route.mode.RouterListData

/**
 * 路由器图标：烬加速盒与合作路由器各一张
 */
fun routerIcon(router: RouterListData): Int =
    if (router.is_jin) R.mipmap.ic_router_box else R.mipmap.ic_route

/**
 * 路由器当前的固件版本：烬加速盒看 fwversion，合作路由器看插件版本 version
 */
fun RouterListData.routerVersion(): String = if (is_jin) fwversion else version

/**
 * 最新版本：烬加速盒取 wifi/version，合作路由器按型号取 router_plugin_version（均由 getLastVersion 取得）
 */
private fun RouterListData.latestVersion(): String? =
    if (is_jin) lastFwVersion.value?.version else lastPluginsVersion.value[model]?.plugin_version

/**
 * 有比路由器当前版本更新的固件（插件）
 */
fun isRouterHaveNewVersion(router: RouterListData): Boolean {
    // If the latest version is unknown, because it was not fetched yet or the model has no entry,
    // no update is reported.
    val latest = router.latestVersion() ?: return false
    return compareVersion(latest, router.routerVersion()) > 0
}

/**
 * 须强制升级：当前版本低于最低可用版本 last_force_version，或烬加速盒的新固件标为强制
 */
fun isRouterNeedForceUpdate(router: RouterListData): Boolean {
    val current = router.routerVersion()
    return if (router.is_jin) {
        val fw = lastFwVersion.value ?: return false
        // Example: last_force_version "1.2.0" against current "1.1.9" compares positive, so the
        // update is forced even when force is false.
        fw.force || compareVersion(fw.last_force_version, current) > 0
    } else {
        val plugin = lastPluginsVersion.value[router.model] ?: return false
        compareVersion(plugin.last_force_version, current) > 0
    }
}

/**
 * 按数字逐段比较版本号，例如 "1.10.0" > "1.9"；段中的非数字字符不计，缺的段按 0
 */
fun compareVersion(v1: String?, v2: String?): Int {
    // Example: "1.10.0" gives [1, 10, 0] and "v1.9" gives [1, 9]; at index 1, 10 beats 9, so the
    // result is positive. Null or "" becomes [0].
    val a = v1.orEmpty().split('.').map { it.filter(Char::isDigit).toLongOrNull() ?: 0L }
    val b = v2.orEmpty().split('.').map { it.filter(Char::isDigit).toLongOrNull() ?: 0L }
    for (i in 0 until maxOf(a.size, b.size)) {
        // Missing segments count as 0, so "1.0" and "1" compare equal.
        val c = a.getOrElse(i) { 0L }.compareTo(b.getOrElse(i) { 0L })
        if (c != 0) return c
    }
    return 0
}
