/*
 * Wraps a bottom sheet state as a suspend callback that opens the sheet.
 */
package com.quatator.route.ui

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterialApi::class)
internal class AccelerationShowBottomSheet(private val bs: ModalBottomSheetState) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the sheet is shown; the scope goes unused.
        bs.show()
    }
}
