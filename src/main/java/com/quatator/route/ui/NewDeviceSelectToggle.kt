/*
 * Click callback that adds the device to the shared selection list, or removes it if it is already
 * there, so each call flips whether it is selected.
 */
package com.quatator.route.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quatator.route.mode.ClientData

internal class NewDeviceSelectToggle(
    private val selectedClients: SnapshotStateList<ClientData>,
    private val device: ClientData,
) : () -> Unit {
    override fun invoke() {
        if (selectedClients.contains(device)) {
            selectedClients.remove(device)
        } else {
            selectedClients.add(device)
        }
    }
}
