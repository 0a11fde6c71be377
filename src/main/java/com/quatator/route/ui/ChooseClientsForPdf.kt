package com.quatator.route.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quatator.route.mode.ClientData
import com.quatator.route.util.toast

fun chooseClientsForPdf(
    chunksToProcess: SnapshotStateList<List<ClientData>>,
    isProcessingPdf: MutableState<Boolean>,
    currentChunkIndex: MutableState<Int>,
    chooseOnlyDownloadNew: MutableState<Boolean>
) {
    // Keeps bound clients; with only-new set, time in seconds (null as 0) must fall within the
    // last 604,800,000 ms.
    val list = clientListToBind.filter { it.binding == true }.filter {
        if (chooseOnlyDownloadNew.value) {
            (System.currentTimeMillis() - 60 * 60 * 24 * 7 * 1000) <= (it.time ?: 0L) * 1000
        } else {
            true
        }
    }

    if (list.isEmpty()) {
        "没有可保存的二维码".toast()
        return
    }

    // Groups of four: 10 clients give 4, 4, 2.
    chunksToProcess.addAll(list.chunked(4))
    isProcessingPdf.value = true
    currentChunkIndex.value = 0
}
