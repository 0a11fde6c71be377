/*
 * Suspends the calling coroutine until bs.hide() returns, so it must be called from a coroutine.
 */
package com.quatator.route.ui

import android.annotation.SuppressLint
import androidx.compose.material.ExperimentalMaterialApi

@OptIn(ExperimentalMaterialApi::class)
@SuppressLint("CoroutineCreationDuringComposition")
suspend fun hideBottomSheet(){
    bs.hide()
}
