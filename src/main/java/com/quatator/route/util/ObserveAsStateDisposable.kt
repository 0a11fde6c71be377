/*
 * Wraps a lifecycle and its observer as a Compose DisposableEffectResult, so disposing the effect
 * detaches that observer from the lifecycle.
 */
package com.quatator.route.util

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class ObserveAsStateDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {

    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
