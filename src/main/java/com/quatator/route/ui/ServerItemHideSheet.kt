package com.quatator.route.ui

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import kotlinx.coroutines.CoroutineScope

/**
 * Has the shape of a coroutine body, so it can be passed to launch.
 */
@OptIn(ExperimentalMaterialApi::class)
internal class ServerItemHideSheet (val bs: ModalBottomSheetState): suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the sheet has finished hiding; the scope is unused.
        bs.hide()
    }
}
