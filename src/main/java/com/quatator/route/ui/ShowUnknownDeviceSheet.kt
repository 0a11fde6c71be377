/*
 * Sets the sheet type to 2 and then shows the sheet, suspending until it has opened.
 */
package com.quatator.route.ui

import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.MutableState

suspend fun showUnknownDeviceSheet(bsType: MutableState<Int>, bs: ModalBottomSheetState) {
    // The type is set before show() suspends, so the sheet opens on type 2.
    bsType.value = 2
    bs.show()
}
