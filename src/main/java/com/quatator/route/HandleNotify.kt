package com.quatator.route

import com.quatator.route.mode.NotifyDataItem
import com.quatator.route.ui.noBindRouterName
import com.quatator.route.ui.showNoBindDialog
import com.quatator.route.util.JumpTo
import com.quatator.route.util.logD
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.handleNotify(notifyData: List<NotifyDataItem>?) {
    logD("getNotify : $notifyData")
    withContext(Dispatchers.Main) {
        notifyData?.let {
            // Only the first notification is read (an empty list reads none); event 2 shows
            // the no-bind dialog and returns to main.
            if (notifyData.firstOrNull()?.event == 2) {
                noBindRouterName.value = notifyData.first().route_name
                showNoBindDialog.value = true
                JumpTo("main", true)
            }
        }
    }

}
