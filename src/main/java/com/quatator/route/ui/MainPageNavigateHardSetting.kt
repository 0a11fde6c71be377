/*
 * Click handler that records item as the chosen router before it opens HardSettingPage.
 */
package com.quatator.route.ui

import androidx.navigation.NavHostController
import com.quatator.route.mode.RouterListData

class MainPageNavigateHardSetting(
    val item: RouterListData,
    val navController: NavHostController
) : Function0<Unit> {
    override fun invoke() {
        chooseRouter.value = item
        navController.navigate("HardSettingPage") {
            // Reuses the page if it is already on top of the back stack.
            launchSingleTop = true
        }
    }
}
