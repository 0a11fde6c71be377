package com.quatator.route.ui

import androidx.compose.runtime.MutableState
import com.sobot.chat.ZCSobotApi
import com.sobot.chat.api.apiUtils.SobotBaseUrl
import com.quatator.route.App
import com.quatator.route.util.UserInfo
import com.quatator.route.util.addSensorsEventV2
import com.quatator.route.util.checkIsFirstInstall
import com.quatator.route.util.version
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope

private fun readState(state: MutableState<String>): String = state.value

fun CoroutineScope.initSdk() {

    // 上报启动事件：首次安装为 "1"，否则为 "3"
    if (checkIsFirstInstall()) {
        // Only a first install stores the version; later launches leave UserInfo.version
        // unchanged.
        UserInfo.version = version
        // A fresh MainScope, not the receiver scope, so cancelling the receiver does not stop this
        // report.
        MainScope().launch {
            // The Sobot setup below runs immediately rather than after this 2-second wait.
            delay(2000)
            addSensorsEventV2(
                "APPclient_starts",
                mapOf("status" to "1")
            )
        }
    } else {
        MainScope().launch {
            delay(2000)
            addSensorsEventV2(
                "APPclient_starts",
                mapOf("status" to "3")
            )
        }
    }
    // 设置API地址
    SobotBaseUrl.setApi_Host("https://www.soboten.com");
    // 初始化SDK
    ZCSobotApi.initSobotSDK(App.application, "YOUR_SOBOT_APP_KEY", "");
}
