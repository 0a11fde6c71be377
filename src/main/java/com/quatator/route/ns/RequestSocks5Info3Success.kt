/*
 * Takes the username and password from a SOCKS5 info response and passes them on to onSuccess. The
 * callback receives this scope as receiver and may suspend before this function returns.
 */
package com.quatator.route.ns

import com.quatator.route.base.ApiResponseSocks5
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.requestSocks5Info3Success(
    socks5: ApiResponseSocks5?,
    onSuccess: suspend CoroutineScope.(String, String) -> Unit
) {
    // A null response or field becomes the literal string "null", not an empty string.
    val username = socks5?.username.toString()
    val password = socks5?.password.toString()
    onSuccess.invoke(this@requestSocks5Info3Success, username, password)
}
