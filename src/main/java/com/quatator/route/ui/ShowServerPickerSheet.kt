/*
 * Sets the sheet type to 1 and then shows the sheet, suspending until it has opened.
 */
package com.quatator.route.ui

import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.MutableState

suspend fun showServerPickerSheet(bsType: MutableState<Int>, bs: ModalBottomSheetState) {
    // The type is set before show() suspends, so the sheet opens on type 1.
    bsType.value = 1
    bs.show()
}
