package com.quatator.route.util

import com.quatator.route.base.ApiResult

 /**
  * A callback that does nothing, so the message it receives is discarded.
  */
 object CheckResultCallback : ((String?) -> Unit) {
    override fun invoke(message: String?) {
    }

}

/**
 * Hands a repository result to [success] with its payload, or to [error] with the error's message
 * (by default the message is discarded). Inline, so the callbacks may suspend where the caller can.
 */
inline fun <T> ApiResult<T>.checkResultCS(
    error: (String?) -> Unit = { CheckResultCallback(it) },
    success: (T) -> Unit
) {
    when (this) {
        is ApiResult.Success -> success(data)
        is ApiResult.Error -> error(exception.message)
    }
}
