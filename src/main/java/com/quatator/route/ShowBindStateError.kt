/*
 * Shows the same bind-state failure toast as reportBindStateFailure.
 */
package com.quatator.route

import com.quatator.route.util.toast

fun showBindStateError() {
    toast("获取路由器绑定状态失败")
}
