/*
 * Shows a toast saying the router bind state could not be fetched.
 */
package com.quatator.route

import com.quatator.route.util.toast

fun reportBindStateFailure() {
    toast("获取路由器绑定状态失败")
}
