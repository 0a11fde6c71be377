/*
 * Turns calls on AppClient.service into ApiResult values by reading the status code of the
 * returned envelope. The request-running helpers take a suspend lambda, invoke it with the
 * service, and map success codes to ApiResult.Success carrying the payload. Code 403 shows a toast
 * and gives an Error, and other codes give an Error holding the server's text in an IOException.
 * Each call stands alone and no state is kept between calls.
 */
package com.quatator.route.base

import android.text.TextUtils
import com.quatator.route.util.logout
import com.quatator.route.util.toast
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * 描述: 网络请求基类
 */
open class BaseRepository {
    /**
     * 网络请求
     */
    suspend fun <T> safeApiCall(request: suspend (ApiService) -> ApiResponse<T> = { ApiResponse() }): ApiResult<T> {
        return try {
            val response = request(AppClient.service)
            when (response.code) {
                // Codes 0 and 200 both count as success; when data is null the msg text becomes
                // the success value, so code 200, msg "ok", data null gives Success("ok").
                0, 200 -> if (response.data == null) {
                    ApiResult.Success(response.msg.toString() as T)
                } else {
                    ApiResult.Success(response.data)
                }
                403 -> {
                    "用户在其他地方登录或登录过期".toast(true)
                   // logout is called after the toast and before the Error is returned, so the
                   // caller still receives an Error for this request.
                   logout()
                   ApiResult.Error(IOException(response.msg))
                }
                else-> if (TextUtils.isEmpty(response.msg) && !TextUtils.isEmpty(response.info)) {
                    // info is used only when msg is empty and info is not, so code 500, msg "",
                    // info "bad" gives an Error with message "bad"; in every other case msg is
                    // used, even when it is empty.
                    ApiResult.Error(IOException(response.info))
                } else {
                    ApiResult.Error(IOException(response.msg))
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine stops; the general Exception
            // handler below would otherwise turn it into an Error and let the coroutine carry on.
            throw e
        } catch (e: Exception) {
            // Any other exception thrown by the request becomes an Error that keeps only the
            // message, not the cause.
            ApiResult.Error(IOException(e.message))
        }
    }
     /**
     * 网络请求Pc
     */
    suspend fun <T> safeApiCallPc(request: suspend (ApiService) -> ApiPcResponse<T> = { ApiPcResponse()}): ApiResult<T> {
        return try {
            val response =request(AppClient.service)
            when (response.code) {
                // This variant reads result and info instead of data and msg, and it also accepts
                // code 1 as success.
                0, 1,200 -> if (response.result == null ) {
                    ApiResult.Success(response.info.toString() as T)
                } else {
                    ApiResult.Success(response.result)
                }
                // Unlike safeApiCall, a 403 here only shows the toast, and logout is not called.
                403 -> {
                    "用户在其他地方登录或登录过期".toast(true)
                    ApiResult.Error(IOException(response.info))
                }
                else -> if (TextUtils.isEmpty(response.info) && !TextUtils.isEmpty(response.info)) {
                    ApiResult.Error(IOException(response.info))
                } else {
                    ApiResult.Error(IOException(response.info))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiResult.Error(IOException(e.message))
        }
    }
    private suspend fun <T> backSafeApiCall(response: ApiResponse<T>, errorMessage: String = "网络请求错误"): ApiResult<T> {
        return try {
            coroutineScope {
                when (response.code) {
                    0, 200 -> if (response.data == null) {
                        ApiResult.Success(response.msg.toString() as T)
                    } else {
                        ApiResult.Success(response.data)
                    }
                    403 -> {
                        withContext(Dispatchers.Main) {
                            "用户在其他地方登录或登录过期".toast(true)
                        }
                        ApiResult.Error(IOException(response.msg))
                    }
                    1001 -> ApiResult.Error(IOException(response.msg))
                    else-> if (TextUtils.isEmpty(response.msg) && !TextUtils.isEmpty(response.info)) {
                        ApiResult.Error(IOException(response.info))
                    } else {
                        ApiResult.Error(IOException(response.msg))
                    }
                }
            }
        } catch (e: Exception) {
            "网络请求错误".toast()
            ApiResult.Error(IOException(errorMessage, e))
        }
    }
    /**
     * Takes a response that has already been received instead of running a request. Codes 0 and
     * 200 return the whole response object as the success value, and any other code gives an Error
     * with its message. errorMessage is used only if building the result throws, and that
     * exception is kept as the cause.
     */
    suspend fun safeApiCallSocks5(response :ApiResponseSocks5, errorMessage: String = "网络请求错误"): ApiResult<ApiResponseSocks5> {
        return try {
            coroutineScope {
                when (response.code) {
                    0, 200 -> {
                            ApiResult.Success(response)
                    }

                    else -> ApiResult.Error(IOException(response.message))
                }
            }
        } catch (e: Exception) {
            ApiResult.Error(IOException(errorMessage, e))
        }
    }
}
