/*
 * Picking a different router index stores it, reloads clients, sets chooseRouter from routerList
 * and may open the update dialog.
 */
package com.quatator.route.ui

import com.quatator.route.MainViewModel
import com.quatator.route.chooseRouterIndex
import com.quatator.route.util.isRouterHaveNewVersion
import com.quatator.route.util.isRouterNeedForceUpdate

class MainPageSelectRouter(
    val index: Int,
    val viewModel: MainViewModel
) : Function0<Unit> {
    override fun invoke() {
        // Tapping the index that is already selected does nothing.
        if (chooseRouterIndex != index) {
            chooseRouterIndex = index
            viewModel.getClientList()
            chooseRouter.value = viewModel.routerList.value[chooseRouterIndex]
            // The dialog needs a forced update, a newer version and a status other than offline.
            if (isRouterNeedForceUpdate(chooseRouter.value!!)) {
                if (isRouterHaveNewVersion(chooseRouter.value!!)) {
                    if (chooseRouter.value!!.status != "offline") {
                        showUpdateGujianDialog.value = true
                    }
                }
            }
        }
    }
}
