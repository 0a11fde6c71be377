/*
 * Shows a toast when the device has no network; otherwise it asks the view model to check for
 * updates and passes it a toast callback.
 */
package com.quatator.route.ui

import com.blankj.utilcode.util.NetworkUtils
import com.quatator.route.MainViewModel
import com.quatator.route.util.toast

suspend fun aboutCheckUpdate(viewModel: MainViewModel) {
    if (!NetworkUtils.isConnected()) {
        "无网络，请检查网络设置".toast()
    } else {
        viewModel.checkUpdate {
            "已是最新版本".toast()
        }
    }
}
