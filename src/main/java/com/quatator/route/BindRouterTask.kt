/*
 * Waits, then reads the router's model from the gateway's device endpoint and picks a binding
 * path. A jin_b model needs a business account; other models need a non-business one. The jin_b
 * paths store executeBindRoute in vm.onJinBVerifiedAction instead of calling it, and a password
 * check or dialog on the view model comes next. Other models bind at once. Mismatches and errors
 * end in onFailed.
 */
package com.quatator.route

import com.quatator.route.ui.connectionRouterInfo
import com.quatator.route.ui.gateway
import com.quatator.route.util.UserInfo
import com.quatator.route.util.checkResultCS
import com.quatator.route.util.isBusiness
import com.quatator.route.util.toast
import kotlinx.coroutines.delay

/**
 * 先检查路由器型号，然后再绑定路由器
 */
suspend fun bindRouterTask(
    time: Long,
    vm: MainViewModel,
    onFailed: () -> Unit,
    showDialog: Boolean,
    password: String,
    isQuickSetup: Boolean,
    setBindResult: (Boolean) -> Unit
) {
    delay(time)
    // A null response calls neither onFailed nor setBindResult.
    vm.userRepository.getRouterInfo("http://$gateway:5566/device")?.let { result ->
        result.checkResultCS(error = {
            connectionRouterInfo.value = null
            onFailed()
        }, success = { info->
            if (info != null) {
                if (info.model == "jin_b") {
                    // A null isBusiness value counts as not business.
                    if (isBusiness.value == true) {
                        vm.onJinBVerifiedAction = {
                            vm.executeBindRoute(info, isQuickSetup, onFailed, setBindResult)
                        }
                        // With showDialog false, the given password is checked directly; otherwise
                        // the user is prompted.
                        if (!showDialog) {
                            vm.verifyJinBPassword(password)
                        } else {
                            vm.showJinBPasswordDialog.value = true
                        }
                    } else {
                        // A personal VIP is refused, while a non-VIP is offered the business
                        // upgrade with the bind action kept pending.
                        if (UserInfo.isVip) {
                            "个人VIP用户无法绑定商业版设备".toast()
                            onFailed()
                        } else {
                            vm.onJinBVerifiedAction = {
                                vm.executeBindRoute(info, isQuickSetup, onFailed, setBindResult)
                            }
                            vm.showUpgradeToBusinessDialog.value = true
                        }
                    }
                } else {
                    // A business user cannot bind a non-jin_b model.
                    if (isBusiness.value == true) {
                        "商业版VIP用户无法绑定个人设备".toast()
                        onFailed()
                    } else {
                        vm.executeBindRoute(info, isQuickSetup, onFailed, setBindResult)
                    }
                }
            } else {
                // A successful response without info still counts as failure.
                onFailed()
            }
        })
    }
}
