/*
 * Opens the given modal bottom sheet, suspending until its show animation finishes.
 */
package com.quatator.route.ui

import androidx.compose.material.ModalBottomSheetState

suspend fun myPageShowSheet(bs: ModalBottomSheetState) {
    bs.show()
}
