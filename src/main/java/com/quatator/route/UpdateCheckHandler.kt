/*
 * Stores the fetched update data. It opens the update dialog when a newer build is offered with
 * update_logic 20 or 30, and otherwise reports that the app is up to date.
 */
package com.quatator.route

import com.quatator.route.mode.UpdateV2Data
import com.quatator.route.ui.setUpdateData
import com.quatator.route.ui.showUpdateDialog
import com.quatator.route.util.logD
import com.quatator.route.util.version
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateCheckHandler(private val isNewest: (() -> Unit)?) {

    public suspend fun handle(data: UpdateV2Data?) {
        logD(data.toString())
        setUpdateData(data)
        // Null data, a build_num that is not newer, or any other update_logic takes the else path.
        // There, isNewest is optional and runs on the main dispatcher.
        if (data != null && data.build_num > version && (data.update_logic == 20 || data.update_logic == 30)) {
            showUpdateDialog.value = true
        } else {
            withContext(Dispatchers.Main) { isNewest?.invoke() }
        }

        logD(" checkUpdate() ${data}")
    }
}
