/*
 * Hides the given bottom sheet and returns once the hide animation finishes.
 */
package com.quatator.route.ui

import androidx.compose.material.ModalBottomSheetState

suspend fun myPageCancelSheet(bs: ModalBottomSheetState) {
    // Suspends until the hide animation ends; needs a coroutine scope.
    bs.hide()
}
