/*
 * Provides navigation helpers: route jumps on the main activity's NavController, opening a URL in
 * an external app, and starting the Sobot customer-service chat for the current user.
 */
package com.quatator.route.util

import android.content.Intent
import android.net.Uri
import com.blankj.utilcode.util.ActivityUtils
import com.quatator.route.App
import com.quatator.route.MainActivity
import com.sobot.chat.ZCSobotApi
import com.sobot.chat.api.model.Information

/**
 * 跳转到指定页面。clearTop 为 true 时先移除栈中已有的同名页面，只留新打开的这一个
 */
fun JumpTo(route: String, clearTop: Boolean = false) {
    // When no NavController exists yet, the safe call skips navigation silently.
    MainActivity.appNavController?.navigate(route) {
        launchSingleTop = true
        if (clearTop) {
            popUpTo(route) { inclusive = true }
        }
    }
}

/**
 * 回到首页
 */
fun goHomePage() {
    JumpTo("main", true)
}

/**
 * 用系统浏览器打开外部链接
 */
fun goOutWebView(url: String) {
    try {
        ActivityUtils.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        // A failure to start the activity, such as no app handling the URL, is only logged.
        logD("goOutWebView : " + e.message)
    }
}

/**
 * 打开在线客服
 */
fun startHelperPage() {
    val info = Information()
    info.app_key = "YOUR_SOBOT_APP_KEY"
    info.partnerid = UserInfo.userId
    // Falls back to the application context when no main activity is set.
    ZCSobotApi.openZCChat(MainActivity.mainActivity ?: App.CONTEXT, info)
}
