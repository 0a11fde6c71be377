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
    // Keeps bound clients; with only-new set, only those added within the last 7 days.
    val list = clientListToBind.filter { it.binding == true }.filter {
        if (chooseOnlyDownloadNew.value) {
            it.isAddedWithinWeek()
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

/** Added within the last 7 days: time in seconds (null as 0) falls within the last 604,800,000 ms. */
fun ClientData.isAddedWithinWeek() = (System.currentTimeMillis() - 60 * 60 * 24 * 7 * 1000) <= (time ?: 0L) * 1000
