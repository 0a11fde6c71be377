/*
 * Passes the message of a failed SOCKS5 info request on to onFailed as a string.
 */
package com.quatator.route.ns

import kotlinx.coroutines.CoroutineScope

fun CoroutineScope.requestSocks5Info3Failed(
    msg: String?,
    onFailed: (String) -> Unit
) {
    // A null message reaches onFailed as the text "null", not as null.
    onFailed.invoke(msg.toString())
}
