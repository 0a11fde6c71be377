/*
 * Either a list of output strings, or an error message with an optional exception.
 */
package com.quatator.route.util

sealed class SshResult {
    data class Success(val output: List<String>) : SshResult()
    data class Error(val message: String, val exception: Exception? = null) : SshResult()
}
