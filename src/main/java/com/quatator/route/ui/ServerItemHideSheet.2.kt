package com.quatator.route.ui

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterialApi::class)
internal class ServerItemHideSheet(private val bs: ModalBottomSheetState) :
    suspend (CoroutineScope) -> Unit {
    /**
     * hide() suspends until the sheet is fully hidden; the scope is unused.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        bs.hide()
    }
}
