/*
 * Queues selected clients in groups of four for PDF output and starts at the first group.
 */
package com.quatator.route.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quatator.route.mode.ClientData

fun saveSelectedClientChunks(
    selectedClients: SnapshotStateList<ClientData>,
    chunksToProcess: SnapshotStateList<List<ClientData>>,
    isProcessingPdf: MutableState<Boolean>,
    currentChunkIndex: MutableState<Int>
) {
    // An empty selection changes no state.
    if (selectedClients.isEmpty()) {
        return
    }

    // Ten clients make groups of 4, 4 and 2.
    chunksToProcess.addAll(selectedClients.chunked(4))
    isProcessingPdf.value = true
    currentChunkIndex.value = 0
}
