/*
 * Captures the controller's composable as a bitmap and saves it to the gallery, toasting any
 * failure's message.
 */
package com.quatator.route.ui

import com.quatator.route.util.toast
import dev.shreyaspatil.capturable.controller.CaptureController

/**
 * 截图 当前 Composable 屏幕 保存到 相册
 */
suspend fun captureToGallery(captureController: CaptureController) {
    val captureDeferred = captureController.captureAsync()
    runCatching {
        val bitmap = captureDeferred.await()
        bitmap.saveBitmapToGallery()
    }.onFailure {
        // No message, no toast.
        it.message?.let { it1 -> it1.toast() }
    }
}
