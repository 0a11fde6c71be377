/*
 * Provides the activity's root composition and one body per navigation route as stored lambdas.
 * The root lambdas nest by passing the next lambda as content, so the system bar setup, the theme
 * and the navigation controller are all in place before NavInit runs. The controller created here
 * reaches pages in two ways: through LocalNavController for composables, and through
 * MainActivity.appNavController for code outside composition. Each route body receives its
 * NavBackStackEntry. The web view and game routes read string arguments from its bundle, and the
 * rest call their page with no arguments.
 */
package com.quatator.route

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.rememberNavController
import com.google.accompanist.insets.ProvideWindowInsets
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.quatator.route.ui.accountDestroyPage
import com.quatator.route.ui.AddRouterPage
import com.quatator.route.ui.All2DCodePage
import com.quatator.route.ui.BindDeviceListScreen
import com.quatator.route.ui.BindNewDeviceListScreen
import com.quatator.route.ui.ChangeProductPage
import com.quatator.route.ui.ChargePage
import com.quatator.route.ui.BusinessChargePage
import com.quatator.route.ui.ChooseGameList
import com.quatator.route.ui.ChooseNsGameList
import com.quatator.route.ui.SearchGamePage
import com.quatator.route.ui.ClientListPage
import com.quatator.route.ui.ConnectingPage
import com.quatator.route.ui.HomePage
import com.quatator.route.ui.InstallPluginPage
import com.quatator.route.ui.launchPage
import com.quatator.route.ui.LoginScreen
import com.quatator.route.ui.ResetPwdScreen
import com.quatator.route.ui.ResetPwdScreenPage2
import com.quatator.route.ui.MyPage
import com.quatator.route.ui.SettingPage
import com.quatator.route.ui.AboutPage
import com.quatator.route.ui.NsMainPage
import com.quatator.route.ui.MyColorPickerPage
import com.quatator.route.ui.HardSettingPage
import com.quatator.route.ui.WebViewPage
import com.quatator.route.ui.WebViewPageNoAppbar
import com.quatator.route.ui.theme.RouteTheme
import com.quatator.route.util.ScanPage

/**
 * Holds each composable body as a single stored lambda, so every caller and every recomposition
 * gets the same instance. The root chain is insetsContent, then themeContent, then navHostContent,
 * then navInitContent.
 */
object MainActivitySlots {
    /**
     * This is the innermost root body. It runs inside the CompositionLocalProvider of
     * navHostContent, so NavInit and everything it composes can read LocalNavController.
     */
    internal val navInitContent: @Composable () -> Unit = {
        NavInit()
    }

    /**
     * rememberNavController keeps one controller across recompositions. Each recomposition assigns
     * it to MainActivity.appNavController again, so that field holds the controller of the latest
     * composition.
     */
    internal val navHostContent: @Composable () -> Unit = {
        val navController = rememberNavController()

        MainActivity.appNavController = navController
        CompositionLocalProvider(
            LocalNavController provides navController,
            content = navInitContent
        )
    }

    /**
     * SideEffect runs after every successful composition, so a recomposition restores transparent
     * bars even if something else has changed them. darkIcons = false asks for light bar icons on
     * either background.
     */
    internal val themeContent: @Composable () -> Unit = {
        val systemUiController = rememberSystemUiController()
        // Draw behind transparent status and navigation bars
        SideEffect {
            // Color.Transparent lets content drawn under the status bar show through it. The
            // insets provided by insetsContent let pages pad themselves around the bar.
            systemUiController.setStatusBarColor(Color.Transparent, darkIcons = false)
            // The navigation bar gets the same transparent colour and light icons, so both system
            // bars behave alike.
            systemUiController.setNavigationBarColor(Color.Transparent, darkIcons = false)
        }

        RouteTheme(
            content = navHostContent
        )
    }

    /**
     * This is the outermost wrapper, so window insets are available to the theme, the nav host and
     * every page below it.
     */
    internal val insetsContent: @Composable () -> Unit = {
        ProvideWindowInsets(content = themeContent)
    }

    /**
     * Route bodies that ignore backStackEntry take no navigation arguments.
     */
    internal val homeContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            HomePage()
        }

    /**
     * The entry is named but not read, and MyColorPickerPage gets no arguments.
     */
    internal val colorPickerContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            MyColorPickerPage()

        }

    /**
     * No parameter is named, so the entry is the implicit it and is not read.
     */
    internal val launchContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { launchPage() }

    internal val connectingContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { ConnectingPage() }

    /**
     * This is a block body with the entry as the implicit it. BindDeviceListScreen takes no
     * arguments.
     */
    internal val bindDeviceListContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            BindDeviceListScreen()

        }

    internal val bindNewDeviceListContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { BindNewDeviceListScreen() }

    internal val all2DCodeContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { All2DCodePage() }

    internal val installPluginContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { InstallPluginPage() }

    internal val addRouterContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { AddRouterPage() }

    /**
     * A missing "url" argument or a null arguments bundle both become "", so WebViewPage always
     * receives a non-null string.
     */
    internal val webViewContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val url = backStackEntry.arguments?.getString("url") ?: ""
            WebViewPage(url)
        }

    /**
     * Reads the same "url" key with the same "" fallback as webViewContent. Only the page composed
     * differs.
     */
    internal val webViewNoAppbarContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val url = backStackEntry.arguments?.getString("url") ?: ""
            WebViewPageNoAppbar(url)
        }

    /**
     * HardSettingPage takes no arguments, and the entry is not read.
     */
    internal val hardSettingContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        {
            HardSettingPage()

        }

    /**
     * Each of "os" and "mac" falls back to "" on its own. A route that carries only "mac" passes
     * "" for nsOs and the real mac.
     */
    internal val chooseGameListContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val nsOs = backStackEntry.arguments?.getString("os") ?: ""
            val mac = backStackEntry.arguments?.getString("mac") ?: ""
            ChooseGameList(nsOs, mac)

        }

    internal val loginContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { LoginScreen() }

    internal val myContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { MyPage() }

    internal val settingContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { SettingPage() }

    /**
     * AboutPage gets its MainViewModel and the navigation controller by itself. Nothing comes from
     * the entry.
     */
    internal val aboutContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { AboutPage() }

    internal val changeProductContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { ChangeProductPage() }

    internal val clientListContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { ClientListPage() }

    /**
     * Reads the same "os" and "mac" keys with the same "" fallbacks as chooseGameListContent.
     */
    internal val searchGameContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { backStackEntry ->
            val nsOs = backStackEntry.arguments?.getString("os") ?: ""
            val mac = backStackEntry.arguments?.getString("mac") ?: ""
            SearchGamePage(nsOs, mac)

        }

    /**
     * Unlike chooseGameListContent, this route reads no "os" or "mac" arguments.
     */
    internal val chooseNsGameListContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { ChooseNsGameList() }

    /**
     * After a successful deletion, the page reached here pops itself off the back stack through
     * the controller provided by navHostContent.
     */
    internal val accountDestroyContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { accountDestroyPage() }

    internal val resetPwdContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { ResetPwdScreen() }

    internal val scanContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { ScanPage() }

    /**
     * This route body is separate from resetPwdContent and composes ResetPwdScreenPage2 instead of
     * ResetPwdScreen.
     */
    internal val resetPwdContent2: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { ResetPwdScreenPage2() }

    internal val chargeContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { ChargePage() }

    /**
     * Separate from chargeContent, this body composes BusinessChargePage.
     */
    internal val businessChargeContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { BusinessChargePage() }

    /**
     * This is the last of the route bodies. Like most of them, it passes nothing from the entry.
     */
    internal val nsMainContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { NsMainPage() }
}
