/*
 * Starts game acceleration: logged-out users are sent to login, and missing VPN consent is
 * requested through reqVpnService. Otherwise a config fetched by the view model starts the VPN
 * service in the foreground. Progress flags and the page counter are set before the fetch and
 * updated by its callbacks.
 */
package com.quatator.route.ui

import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.Messenger
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

import com.quatator.nsproxylibrary.NsVpnService
import com.quatator.route.App
import com.quatator.route.MainActivity
import com.quatator.route.MainViewModel
import com.quatator.route.mode.GameData
import com.quatator.route.util.JumpTo
import com.quatator.route.util.TestSpeedUtil
import com.quatator.route.util.logD
import com.quatator.route.util.toast

import kotlinx.coroutines.CoroutineScope

internal class GameCardStartAcceleration(
    private val nsPage: MutableState<Int>,
    private val viewModel: MainViewModel,
    private val gameData: GameData
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!MainActivity.isLogin.value) {
            JumpTo("LoginScreen")
            return
        }
        // prepare returns an Intent until the user grants VPN consent, and null afterwards.
        if (VpnService.prepare(App.CONTEXT) != null) {
            MainActivity.reqVpnService?.launch(VpnService.prepare(App.CONTEXT))
        } else {
            //如果节点测速没结束，先停止
            TestSpeedUtil.stopPing()
            // Marks an attempt in progress; only a successful service start clears isAccNSing.
            isNsConnected.value = false
            isAccNSing.value = true
            // Advances the page, e.g. 1 becomes 2; both failure paths reset it to 1.
            nsPage.value = nsPage.value + 1
            // A null chosen server sends the string "null" as the id.
            viewModel.getNsAccConfig(
                gameData, chooseServer.value?.id.toString(), selectedOption,
                onFailed = { data ->
                    if (data) {
                        // Toasts only when the flag is true; the page resets either way.
                        toast("加速失败")
                    }
                    nsPage.value = 1
                },
                onConfig = { config ->
                    val intent = Intent(MainActivity.mainActivity!!, NsVpnService::class.java)
                    logD("config data : ${config}")
                    val messenger =
                        Messenger(MainActivityIncomingHandler(Looper.getMainLooper(), App.CONTEXT))
                    intent.putExtra("main_app_messenger", messenger)
                    intent.putExtra("config", config)
                    intent.putExtra("action", "start")
                    try {
                        // The intent carries a Messenger for replies to a main-looper handler,
                        // plus the config and the start action.
                        ContextCompat.startForegroundService(
                            MainActivity.mainActivity!!,
                            intent
                        )
                        isAccNSing.value = false
                    } catch (e: Exception) {
                        nsPage.value = 1
                        toast("加速失败")
                        Log.d("123", "\"1111error : ${e.message}\"")
                    }
                })
        }
    }
}
