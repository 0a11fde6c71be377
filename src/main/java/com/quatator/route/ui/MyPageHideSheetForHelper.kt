/*
 * Hides the given bottom sheet for a caller, returning after the animation ends.
 */
package com.quatator.route.ui

import androidx.compose.material.ModalBottomSheetState

suspend fun myPageHideSheetForHelper(bs: ModalBottomSheetState) {
    // Suspends until the hide animation ends; needs a coroutine scope.
    bs.hide()
}
