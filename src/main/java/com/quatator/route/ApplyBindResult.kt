/*
 * Decides what to do with a router binding lookup. A null result does nothing, and an unbound
 * device goes straight to goNextStep. A device bound to someone else shows the new-phone prompt
 * instead.
 */
package com.quatator.route

import com.quatator.route.mode.BindResult
import com.quatator.route.ui.setHasBindAction
import com.quatator.route.ui.showHasBindPhone
import com.quatator.route.util.UserInfo
import com.quatator.route.util.toast

fun applyBindResult(result: BindResult?,goNextStep:()->Unit) {
    if(result!=null){

        if(result.had_binding){
            //已经有人绑定了，判断是否是当前登录用户
            if(result.user_id == UserInfo.userId){
                // The current user already owns the binding, so only a toast is shown and
                // goNextStep is not called.
                toast("您已经绑定了此设备")
            }
            else{
                showHasBindPhone.value = true//显示新手机号，是否去绑定
                // Stores goNextStep as the prompt's action instead of calling it now.
                setHasBindAction(goNextStep)
            }
        }
        else{
            //未绑定，直接去绑定路由器
            goNextStep()
        }
    }
}
