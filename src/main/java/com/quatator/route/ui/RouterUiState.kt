/*
 * Immutable router screen flags, all false by default; change them with copy.
 */
package com.quatator.route.ui

data class RouterUiState(
    // 是否显示绑定区域
    val showBindSection: Boolean = false,
    // 路由器是否不受支持
    val isRouterNotSupported: Boolean = false,
    // 是否为登录路由器
    val isLoginRouter: Boolean = false,
    val isPlugin: Boolean = false
)
