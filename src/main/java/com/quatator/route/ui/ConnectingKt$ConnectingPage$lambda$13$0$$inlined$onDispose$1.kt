package com.quatator.route.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Compose calls dispose() when the effect's keys change or it leaves composition.
 */
class `ConnectingKt$ConnectingPage$lambda$13$0$$inlined$onDispose$1` : DisposableEffectResult {
    // Nothing to release when the connecting page leaves composition.
    override fun dispose() {
    }
}
