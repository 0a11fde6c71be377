/*
 * Sealed states for sending a code: idle, sending, started, success carrying a downTime string,
 * finished, and an error message.
 */
package com.quatator.route

sealed class SendCodeState {
    object Init : SendCodeState()
    object Sending : SendCodeState()
    object Start : SendCodeState()
    data class Success(val downTime: String) : SendCodeState()
    object Finish : SendCodeState()
    data class Error(val exception: String) : SendCodeState()
}
