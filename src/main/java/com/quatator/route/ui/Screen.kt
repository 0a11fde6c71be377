/*
 * Defines the string keys that name the app's screens and its deep link as compile-time constants,
 * so any code that compares or passes a screen key refers to one shared value instead of repeating
 * a literal.
 */
package com.quatator.route.ui

/**
 * Each const val is inlined into the code that uses it, so changing a value takes effect only
 * after that code is recompiled.
 */
object Screen {
    /**
     * Each value is spelled exactly like its constant name, including case, and matching depends
     * only on the string, so renaming a constant alone leaves its key unchanged.
     */
    const val launch = "launch"
    const val main = "main"
    const val LoginScreen = "LoginScreen"
    const val webView = "webView"
    const val webViewNoAppbar = "webViewNoAppbar"
    /**
     * The keys "about" here and "AboutPage" below are two distinct strings.
     */
    const val about = "about"
    const val ResetPwdScreen = "ResetPwdScreen"
    const val ResetPwdScreenPage2 = "ResetPwdScreenPage2"
    const val accountDestroy = "accountDestroy"
    const val BindDeviceListScreen = "BindDeviceListScreen"
    const val BindNewDeviceListScreen = "BindNewDeviceListScreen"
    const val ConnectingPage = "ConnectingPage"
    const val SupportRouterListPage = "SupportRouterListPage"
    const val MyPage = "MyPage"
    const val ClientListPage = "ClientListPage"
    const val SettingPage = "SettingPage"
    const val AddRouterPage = "AddRouterPage"
    const val ChangeProductPage = "ChangeProductPage"
    const val ChargePage = "ChargePage"
    const val HardSettingPage = "HardSettingPage"
    const val AboutPage = "AboutPage"
    const val NsMainPage = "NsMainPage"
    const val All2DCodePage = "All2DCodePage"

    const val ScanPage = "ScanPage"
    const val PickColorPage = "PickColorPage"
    const val BusinessChargePage = "BusinessChargePage"
    const val InstallPluginPage = "InstallPluginPage"
    const val SearchGamePage = "SearchGamePage"

    const val ChooseGame = "ChooseGame"
    const val ChooseNsGameList = "ChooseNsGameList"
    /**
     * Unlike the other entries, this is a full URI with scheme quatator and host router rather than
     * a bare name.
     */
    const val DeeplinkUrl = "quatator://router"
}
