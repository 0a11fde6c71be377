/*
 * Holds two calls for the WeChat pay flow. refreshHeartBeat fetches the heartbeat for a logged-in
 * user and hands the UserInfo to refreshHeartbeatInfo; cancelPay calls UserRepository's CencelPay.
 * Both launch on a new MainScope and return at once, so results and errors never reach the caller.
 */
package com.quatator.route.wxapi

import com.quatator.route.refreshHeartbeatInfo
import com.quatator.route.UserRepository
import com.quatator.route.base.ApiResult
import com.quatator.route.mode.LoginResultData
import com.quatator.route.util.UserInfo

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Does nothing when logged out. Each call starts its own MainScope, and failures are swallowed so
 * the payment flow continues.
 */
fun refreshHeartBeat(){
    if (UserInfo.isLogin){
        MainScope().launch {
            try {
                with(UserRepository()){
                    // The when covers both ApiResult cases; the Error branch only reads the
                    // message and then drops it.
                    when(val result = getHeartBeat()){
                        is ApiResult.Success -> {
                            // Data that is not LoginResultData.UserInfo throws ClassCastException,
                            // which the catch below absorbs.
                            refreshHeartbeatInfo(result.data as LoginResultData.UserInfo)
                        }

                        is ApiResult.Error -> {
                            val exception = result.exception
                            exception.message
                        }
                    }
                }
            }catch (e: Exception){

            }

        }.apply {
            invokeOnCompletion {
                // Here this is the Job from apply, since the lambda has no receiver of its own; it
                // runs once the coroutine has finished.
                this.cancel()
            }
        }
    }


}

/**
 * Fire-and-forget: neither the result nor errors reach the caller.
 */
fun cancelPay(){
    // launch returns immediately, so this try covers only starting the coroutine.
    try {
        MainScope().launch {
            with(UserRepository()){
                when(val result = CencelPay()){
                    is ApiResult.Success -> {
                        val data = result.data
                    }

                    is ApiResult.Error -> {
                        val exception = result.exception
                        exception.message
                    }
                }
            }

        }
    }catch (e: Exception){

    }

}
