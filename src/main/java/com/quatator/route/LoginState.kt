/*
 * Login outcome: initial, succeeded, or failed with an error message.
 */
package com.quatator.route

sealed class LoginState {
    object Init : LoginState()
    object Success : LoginState()
    data class Error(val exception: String) : LoginState()
}
