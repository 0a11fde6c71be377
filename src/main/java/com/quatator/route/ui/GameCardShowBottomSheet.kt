/*
 * Exposes a bottom sheet state as a suspend callback that opens the sheet.
 */
package com.quatator.route.ui

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterialApi::class)
internal class GameCardShowBottomSheet(private val bs: ModalBottomSheetState) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the sheet is shown; the passed scope is not used.
        bs.show()
    }
}
