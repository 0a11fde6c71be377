/*
 * Copies account data from server responses into the global UserInfo fields and into the shared
 * observable states that the UI reads. refreshLoginData runs synchronously and replaces the whole
 * session after a login. refreshHeartbeatInfo updates only the time, user type, device limit and
 * coin figures, on the main thread.
 */
package com.quatator.route

import com.quatator.route.mode.LoginResultData
import com.quatator.route.util.UserInfo
import com.quatator.route.util.deviceLimit
import com.quatator.route.util.exchangeCoin
import com.quatator.route.util.isBusiness
import com.quatator.route.util.isVip
import com.quatator.route.util.logD
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

fun refreshLoginData(loginData: LoginResultData?) {
    UserInfo.token = loginData?.token ?: ""
    logD("token:${UserInfo.token}  it：$loginData")
    // Unlike the other fields, a missing head image keeps the picture already stored instead of
    // resetting it.
    UserInfo.userPic = loginData?.user_info?.head_image_url ?: UserInfo.userPic
    UserInfo.phone = loginData?.user_info?.user_account ?: ""
    UserInfo.pcTime = loginData?.user_info?.total_minutes?.toInt() ?: 0
    UserInfo.phoneTime = loginData?.user_info?.vpn_special_time ?: 0
    UserInfo.userStatus = loginData?.user_info?.user_status ?: 0
    UserInfo.userId = loginData?.user_info?.user_id ?: ""
    val nickName = loginData?.user_info?.nick_name
    // A null or empty nick name falls back to "匿名用户".
    UserInfo.userNick = if (!nickName.isNullOrEmpty()) nickName else "匿名用户"
    UserInfo.isVip = UserInfo.phoneTime > 0
    UserInfo.isSVip = UserInfo.pcTime > 0
    UserInfo.isLogin = true
    MainActivity.isLogin.value = true
    isVip.value = UserInfo.isSVip
}

fun refreshHeartbeatInfo(result: LoginResultData.UserInfo?) {
    // MainScope uses the main dispatcher, so the state writes below happen on the main thread and
    // may run after this function has returned.
    val job = MainScope().launch {
        logD("getHeartBeat:$result")
        heartBeatResult = result
        UserInfo.phoneTime = result?.vpn_special_time ?: 0L
        UserInfo.isVip = UserInfo.phoneTime > 0L
        isVip.value = UserInfo.isVip
        // Only the exact text "个人版" counts as personal. Any other type, and a null result, set
        // isBusiness to true.
        UserInfo.isBusiness = result?.user_type != "个人版"
        UserInfo.device_limit = result?.device_limit ?: 0
        UserInfo.exchange_coin = result?.exchange_coin ?: 0
        isBusiness.value = UserInfo.isBusiness
        deviceLimit.value = UserInfo.device_limit
        exchangeCoin.value = UserInfo.exchange_coin
        MainActivity.vipTime.value = UserInfo.phoneTime
        MainActivity.vipExpireTime.value = result?.expired_mobile_time ?: ""

    }
    job.invokeOnCompletion {
        job.cancel()
    }
}


fun clearAndReCacheAd() {
}
