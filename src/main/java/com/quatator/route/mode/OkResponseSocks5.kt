/*
 * Immutable result holding a code and message together with username and password strings.
 */
package com.quatator.route.mode

data class OkResponseSocks5(
    val code: Int,
    val message: String,
    val username: String,
    val password: String
)
