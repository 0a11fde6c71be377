/*
 * Draws one grid cell by looking up the client at its index and rendering that client's QR ticket.
 */
package com.quatator.route.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.quatator.route.mode.ClientData

@Suppress("ClassName")
class BindDeviceListItemContent(private val items: List<ClientData>) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // itemScope is unused.
        val clientData = items[index]
        QrTicketItem(clientData)
    }
}
