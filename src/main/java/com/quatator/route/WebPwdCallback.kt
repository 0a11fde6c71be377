/*
 * Logs the data, then passes WEBPW as text to onResult on the main dispatcher; null data passes
 * the string "null".
 */
package com.quatator.route

import com.quatator.route.mode.WebPwdData
import com.quatator.route.util.logD
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun webPwdCallback(
    onResult: (String) -> Unit,
    data: WebPwdData?
) {
    logD("getWEBPwd : $data")
    withContext(Dispatchers.Main) {
        onResult(data?.WEBPW.toString())
    }
}
