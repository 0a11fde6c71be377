package com.quatator.route.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Suppress("ClassName")
class All2DCodeItemContent(private val items: List<Int>) {
    /**
     * Still indexes items, so an out-of-range index throws here.
     */
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The item is a client id; its QR ticket is drawn, nothing when the client is gone.
        clientListToBind.firstOrNull { it.id == items[index] }?.let { QrTicketItem(it) }
    }
}
