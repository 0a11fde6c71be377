/*
 * Every 5 seconds, asks whether the router at item.route_mac has a game accelerating and copies
 * the answer into isAccing; the loop ends only when its coroutine is cancelled.
 */
package com.quatator.route.ui

import androidx.compose.runtime.MutableState
import com.quatator.route.MainViewModel
import com.quatator.route.mode.RouterListData
import kotlinx.coroutines.delay

suspend fun pollRouterAccing(
    viewModel: MainViewModel,
    item: RouterListData,
    isAccing: MutableState<Boolean>
) {
    while (true) {
        viewModel.isRouterHaveAccingGame(item.route_mac) {
            if (isAccing.value != it) {
                isAccing.value = it
            }
        }
        delay(5000)
    }
}
