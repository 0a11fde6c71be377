/*
 * Carries either a repository payload or the exception that made the call fail.
 */
package com.quatator.route.base

/**
 * What a repository call ends in: the payload, or the error whose message is shown.
 */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class Error(val exception: Exception) : ApiResult<Nothing>()
}
