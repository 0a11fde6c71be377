/*
 * Renders one row of the new-device list by index: it finds the client, checks whether the shared
 * selectedClients list holds it, and hands it to NewDeviceItemCard with a remembered toggle. No
 * selection-mode flag is read.
 */
package com.quatator.route.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quatator.route.mode.ClientData

class NewDeviceListItemContent(
    private val items: List<ClientData>,
    private val selectedClients: SnapshotStateList<ClientData>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope, index: Int) {
        val item = items[index]
        // The check uses contains, which matches by equality, so an equal client also counts as
        // selected.
        val isSelected = selectedClients.contains(item)
        // The toggle callback is only rebuilt when the item instance changes
        val toggle = remember(item) {
            NewDeviceSelectToggle(selectedClients, item)
        }
        NewDeviceItemCard(
            item,
            isSelected,
            toggle,
        )

    }

}
