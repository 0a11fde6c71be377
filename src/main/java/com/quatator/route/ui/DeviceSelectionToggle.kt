/*
 * Click handler that, only while selection mode is on, toggles the device in the selected list:
 * removed if present, added otherwise.
 */
package com.quatator.route.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quatator.route.mode.ClientData

@Suppress("ClassName")
internal class DeviceSelectionToggle(
    private val selectedClients: SnapshotStateList<ClientData>,
    private val device: ClientData,
    private val isSelectionMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (isSelectionMode.value) {
            // Membership uses ClientData equality, so an equal entry is treated as this device.
            if (selectedClients.contains(device)) {
                selectedClients.remove(device)
            } else {
                selectedClients.add(device)
            }
        }
    }
}
