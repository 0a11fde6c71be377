/*
 * Makes the same decision as applyBindResult with one addition: when the current user already owns
 * the binding, it also leaves the plugin install page. Unbound devices call goBindAction directly,
 * and devices bound to others show a prompt holding goBindAction.
 */
package com.quatator.route

import com.quatator.route.mode.BindResult
import com.quatator.route.ui.setHasBindAction
import com.quatator.route.ui.showHasBindPhone
import com.quatator.route.util.UserInfo
import com.quatator.route.util.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun handleBindResult(result: BindResult?,goBindAction:()->Unit) {
    if (result != null) {

                if (result.had_binding) {
                    //已经有人绑定了，判断是否是当前登录用户
                    if (result.user_id == UserInfo.userId) {
                        toast("您已经绑定了此设备")
                        // The navigation controller is touched here, so the pop runs on the main
                        // dispatcher.
                        withContext(Dispatchers.Main){   popInstallPluginPage()}
                    } else {
                        showHasBindPhone.value = true//显示新手机号，是否去绑定
                        setHasBindAction(goBindAction)
                    }
                } else {
                    goBindAction()
                }

    }
}
