/*
 * Captures the content bound to the given controller as a bitmap, saves it to the gallery and
 * toasts on success; any failure is caught and logged, and its message is toasted.
 */
package com.quatator.route.ui

import android.annotation.SuppressLint
import com.quatator.route.util.logD
import com.quatator.route.util.toast
import dev.shreyaspatil.capturable.controller.CaptureController

/**
 * 保存二维码
 */
@SuppressLint("CoroutineCreationDuringComposition")
suspend fun saveQrCode(hiddenTicketController: CaptureController){
    try {
        val bitmap = hiddenTicketController.captureAsync().await()
        bitmap.saveBitmapToGallery()
        toast("二维码图片已保存到相册")
    } catch (e: Throwable) {
        logD(("error  :${e.message}"))
        // Errors without a message are only logged, so the !! below cannot throw.
        if (e.message != null) {
            toast(e.message!!)
        }
    }
}
