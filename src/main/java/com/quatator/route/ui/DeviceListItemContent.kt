/*
 * Renders one row of a lazy device list by index: it finds the client, reads whether it is
 * selected and whether selection mode is on, then passes these and a remembered toggle to
 * DeviceItemCard.
 */
package com.quatator.route.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quatator.route.mode.ClientData

class DeviceListItemContent(
    private val items: List<ClientData>,
    private val selectedClients: SnapshotStateList<ClientData>,
    private val isSelectionMode: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        // Reading snapshot state here makes the row recompose when the selection or the mode
        // changes.
        val isSelected = selectedClients.contains(item)
        val isSelectionModeOn = isSelectionMode.value
        // The toggle callback is only rebuilt when the item instance changes
        val toggle = remember(item) {
            DeviceSelectionToggle(selectedClients, item, isSelectionMode)
        }
        DeviceItemCard(
            item,
            isSelectionModeOn,
            isSelected,
            toggle,
        )

    }

}
