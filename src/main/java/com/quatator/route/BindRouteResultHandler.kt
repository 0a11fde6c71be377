/*
 * Reports a successful router bind by passing true to the callback.
 */
package com.quatator.route

public class BindRouteResultHandler(private val onResult: (Boolean) -> Unit) {

    public suspend fun handle() {
        onResult(true)
    }
}
