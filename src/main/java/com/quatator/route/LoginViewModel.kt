/*
 * Drives phone-number login and account logout screens through Compose state and flows, both of
 * which need an SMS code that is sent only after a picture check. The send methods first need
 * verification_ready to be true and setPicValue to have stored the check result, whose ticket and
 * randstr travel with the request. A successful send starts setSmsCodeTime, which publishes a
 * countdown through _sendCodeState and returns it to Init when done. The login method validates
 * the input, calls the repository and, on success, refreshes session data and the heartbeat;
 * logOut sends the entered code to the repository's logout call.
 */
package com.quatator.route

import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavController

import cn.jpush.android.api.JPushInterface

import com.quatator.route.base.ApiResult
import com.quatator.route.base.BaseGameViewModel
import com.quatator.route.mode.PicCheckData
import com.quatator.route.ui.picCheckWebView
import com.quatator.route.ui.picCheckUrl
import com.quatator.route.util.UserInfo
import com.quatator.route.util.addBuriedPointEventV2
import com.quatator.route.util.addSensorsEventV2
import com.quatator.route.util.checkResultCS
import com.quatator.route.util.toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.withContext

class LoginViewModel : BaseGameViewModel() {

    private val userRepository: UserRepository by lazy {
        UserRepository()
    }

    /**
     * Moves from Init to Sending on a request, then to Start on success and Success(text) on each
     * countdown tick, or to Error on failure; both sendCode and sendLogoutCode write it.
     */
    val _sendCodeState = MutableStateFlow<SendCodeState>(SendCodeState.Init)
    /**
     * Gates both send methods; while false, they show a loading state instead of sending. sendCode
     * sets it back to false after every attempt, so each new code needs a fresh picture check.
     */
    var verification_ready = false
    var hasClickSend = false
    var isLoggingIn = false
    val logoutErrorStr = mutableStateOf("")

    fun logOut(onLogOut: () -> Unit, onFailed: () -> Unit) {
        launch(
            coroutineExceptionHandler = {
                withContext(Dispatchers.Main) {
                    onFailed()
                }
            }) {
            // The code typed into inputCode is the one sent with the logout request; a null
            // repository result calls neither callback.
            userRepository.logout(inputCode.value)?.let {
                it.checkResultCS({ errorStr: String? ->
                    logoutErrorStr.value = errorStr.toString()
                    withContext(Dispatchers.Main) {
                        onFailed()
                    }
                }) { data ->
                    logoutErrorStr.value = ""
                    withContext(Dispatchers.Main) {
                        onLogOut()
                    }
                }
            }
        }
    }

    fun checkLogoutCode(onLogOut: () -> Unit, onFailed: (String) -> Unit) {}

    fun sendLogoutCode(phone: String = UserInfo.phone) {
        hasClickSend = true
        // Unlike sendCode, this path does not reload the picture-check page and does not reset
        // verification_ready after sending.
        if (!verification_ready) {
            showPicWebView.value = false
            showLoading.value = true
            return
        }
        // Without a stored check result, the picture-check view is shown instead, and no request
        // is made.
        if (data != null) {
            showPicWebView.value = false
            _sendCodeState.value = SendCodeState.Sending
            launch(coroutineExceptionHandler = {
                _sendCodeState.value = SendCodeState.Error("网络错误,请重试")
            }) {
                val result = userRepository.logoutSendCode(
                    phone,
                    ticket, randstr
                )
                withContext(Dispatchers.Main) {
                    result?.let {
                        if (it is ApiResult.Success) {
                            _sendCodeState.value = SendCodeState.Start
                            setSmsCodeTime()
                        } else if (it is ApiResult.Error) {
                            _sendCodeState.value = SendCodeState.Error(it.exception.message.toString())
                        }
                    }
                }
            }
        } else {
            showPicWebView.value = true
        }
    }

    internal fun setSmsCodeTime() {
        launch {
            // 60-second countdown, one tick per second
            flow {
                // The loop emits 61 values, each after a one-second delay: second 60 gives "60s",
                // and second 5 gives "05s" because single digits are padded.
                for (second in 60 downTo 0) {
                    delay(1000)
                    if (second < 10) {
                        emit("0${second}s")
                    } else {
                        emit("${second}s")
                    }
                }
            }.flowOn(Dispatchers.Default)
                .onStart {
                }
                .onCompletion {
                    // This also runs when the collecting coroutine is cancelled, so the send
                    // button returns to Init either way.
                    _sendCodeState.value = SendCodeState.Init
                }
                .collect {
                    // Each tick replaces the state, so the UI shows the latest remaining time.
                    _sendCodeState.value = SendCodeState.Success(it)
                }
        }
    }

    suspend fun refreshHeartBeat() {
        // A fresh repository instance is used here rather than the lazy field; only a Success
        // result updates the heartbeat info.
        UserRepository().getHeartBeat()?.let {
            if (it is ApiResult.Success) {
                refreshHeartbeatInfo(it.data)
            } else if (it is ApiResult.Error) {
                val message = it.exception.message
            }
        }
    }

    val loginState = MutableStateFlow<LoginState>(LoginState.Init)
    var ticket = ""
    var randstr = ""
    /**
     * Set only by setPicValue; a non-null value is what lets a send go ahead once
     * verification_ready is true.
     */
    var data: PicCheckData? = null
    val inputPhone = mutableStateOf("")
    val inputCode = mutableStateOf("")
    val isAgree = mutableStateOf(false)
    val isPwdLogin = mutableStateOf(false)
    val showTips = mutableStateOf(false)
    val showPicWebView = mutableStateOf(false)
    val hidePicWebView = mutableStateOf(false)
    val showLoading = mutableStateOf(false)

    /**
     * Stores the picture-check result; ticket and randstr are copied out because the send requests
     * pass them separately.
     */
    fun setPicValue(pData: PicCheckData) {
        data = pData
        ticket = pData.ticket
        randstr = pData.randstr
    }

    fun sendCode(type: String = "android_phone_login") {
        // The length check runs first, so an empty input short-circuits before inputPhone.value[0]
        // is read. For example, "13800000000" passes, while "23800000000" is rejected by its first
        // digit.
        if (inputPhone.value.length != 11 || inputPhone.value[0].toString() != "1") {
            "请输入正确的手机号码".toast(true)
            return
        }
        hasClickSend = true
        if (!verification_ready) {
            // Reloading the check page starts a new picture check, and showLoading covers the wait
            // until it is ready.
            picCheckWebView?.loadUrl(picCheckUrl)
            showPicWebView.value = false
            showLoading.value = true
            return
        }
        if (data != null) {
            showPicWebView.value = false
            _sendCodeState.value = SendCodeState.Sending
            launch(coroutineExceptionHandler = {
                verification_ready = false
                _sendCodeState.value = SendCodeState.Error("网络错误,请重试")
                initSendCode()
            }) {
                val result = userRepository.sendCode(
                    inputPhone.value,
                    ticket, randstr, type
                )
                withContext(Dispatchers.Main) {
                    result?.let {
                        if (it is ApiResult.Success) {
                            verification_ready = false
                            _sendCodeState.value = SendCodeState.Start
                            setSmsCodeTime()
                        } else if (it is ApiResult.Error) {
                            verification_ready = false
                            // The failure event records the phone number and the error message
                            // before the toast is shown and the state is reset.
                            addSensorsEventV2(
                                "sendmsg_fail", mapOf(
                                    "num" to inputPhone.value,
                                    "source" to "register_phone",
                                    "errorcode" to it.exception.message.toString()
                                )
                            )
                            it.exception.message.toString().toast()
                            initSendCode()
                        }
                    }
                }
            }
        } else {
            showPicWebView.value = true
        }
    }

    fun initSendCode() {
        _sendCodeState.value = SendCodeState.Init
    }

    fun login(navController: NavController) {
        // isLoggingIn blocks a second tap while a request is in flight. Every exit path below, early
        // returns included, must set it back to false, or login stays blocked.
        if (isLoggingIn) return
        isLoggingIn = true
        val phoneValue = inputPhone.value
        val codeValue = inputCode.value
        // The state is reset on each attempt, so a previous Error or Success does not linger on
        // the screen.
        loginState.value = LoginState.Init
        // Only the length is checked here; unlike sendCode, the first digit is not inspected.
        if (phoneValue.isEmpty() || phoneValue.length != 11) {
            "请输入正确的手机号".toast()
            isLoggingIn = false
            return
        }
        if (codeValue.isEmpty()) {
            "请输入验证码".toast()
            isLoggingIn = false
            return
        }
        if (codeValue.length != 6) {
            "请输入正确的验证码".toast()
            isLoggingIn = false
            return
        }

        // Any exception during the request reports the failure and releases isLoggingIn.
        launch(
            coroutineExceptionHandler = { e ->
                addSensorsEventV2(
                    "App_LoginProcess", mapOf(
                        "Login_display" to 2, "result" to "失败",
                        "errorcode" to e.message.toString()
                    )
                )
                loginState.value = LoginState.Error("网络错误！登录失败")
                isLoggingIn = false
            }) {
            // The phone and code are read before launching, so edits made during the request do
            // not change what is sent.
            val result = userRepository.login(phoneValue, codeValue)
            withContext(Dispatchers.Main) {
                result?.let {
                    // checkResultCS routes the result to the first lambda with an error string or
                    // to the second lambda with the response data.
                    it.checkResultCS({ errorStr: String? ->
                        errorStr.toString().toast()
                        loginState.value = LoginState.Error(errorStr.toString())
                        addSensorsEventV2(
                            "App_LoginProcess", mapOf(
                                "Login_display" to 2, "result" to "失败",
                                "errorcode" to errorStr.toString()
                            )
                        )
                        addBuriedPointEventV2(
                            "login_result",
                            "{\"isSuccess\": false, \"error\": \"$errorStr\",\"type\":\"验证码\"}"
                        )
                        isLoggingIn = false
                    }) { data ->
                        refreshLoginData(data)
                        // The heartbeat refresh is suspended inside the success branch, so
                        // loginState turns Success only after both the login data and the
                        // heartbeat info are stored.
                        refreshHeartBeat()
                        loginState.value = LoginState.Success
                        clearAndReCacheAd()
                        addSensorsEventV2(
                            "App_LoginProcess", mapOf(
                                "Login_display" to 2,
                                "result" to "成功",
                                "num" to UserInfo.userId.toString(),
                                "Login_first" to if ((data?.free_time?.toInt() ?: 0) > 0) "true"
                                else "false"
                            )
                        )
                        // The push alias is set to the returned user id, or to an empty string
                        // when the response has none.
                        JPushInterface.setAlias(MainActivity.mainActivity, 1234,
                            data?.user_info?.user_id ?: "")
                        addBuriedPointEventV2(
                            "login_result",
                            "{\"isSuccess\": true, \"type\":\"验证码\"}"
                        )
                        isLoggingIn = false
                    }
                }
            }
        }
    }
}
