/*
 * Renders one row of a lazy list: invoking it with an index shows that element as a ClientItem
 * sharing one bottom sheet and its type state.
 */
package com.quatator.route.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quatator.route.mode.ClientData

class MainPageItemContent (
    val items: List<Any>,
    val bs: ModalBottomSheetState,
    val bsType: MutableState<Int>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if that element is not ClientData.
        val client = items[index] as ClientData
        ClientItem(client, bs, bsType)
    }
}
