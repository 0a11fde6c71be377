/*
 * Signs the user out by resetting the stored fields on UserInfo and the observable login, VIP,
 * business and readiness flags that the screens watch.
 */
package com.quatator.route.util

/** Ends the login: the stored user and the screens' login, VIP and bound-router state are cleared. */
fun logout() {
    UserInfo.isLogin = false
    UserInfo.token = ""
    UserInfo.userId = ""
    UserInfo.isVip = false
    UserInfo.isBusiness = false
    com.quatator.route.MainActivity.isLogin.value = false
    isVip.value = false
    isBusiness.value = false
    com.quatator.route.allReady.value = false
}
