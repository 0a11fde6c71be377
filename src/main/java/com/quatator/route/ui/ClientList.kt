/*
 * Shows the routers held by MainViewModel as a scrollable list of cards, and lets the user pick
 * one or go on to add a new one. On entry the page requests the list once, then asks for router
 * info every three seconds. Each card also runs its own polling effect, which sets a per-card
 * acceleration flag. A card's status line is rebuilt on each recomposition from two inputs:
 * whether its MAC matches the shared connectionRouterInfo, and that flag. Tapping a card stores it
 * in the top-level chooseRouter state before navigating, so HardSettingPage can read the selection
 * from there.
 */
package com.quatator.route.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.quatator.route.LocalNavController
import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.mode.RouterListData
import com.quatator.route.ui.theme.loginBgBrush
import com.quatator.route.ui.theme.startBtnBg
import com.quatator.route.ui.theme.titleBlack
import kotlinx.coroutines.delay

/**
 * Top-level state shared across screens. In this file it is written only by a card tap and never
 * cleared, so it keeps the last tapped router until another tap replaces it.
 */
val chooseRouter = mutableStateOf<RouterListData?>(null)

@Composable
fun ClientListPage() {
    val viewModel: MainViewModel = viewModel()
    val navController: NavHostController = LocalNavController.current
    // The constant key starts this effect once each time the page enters composition. Compose
    // cancels the coroutine, endless loop included, when the page leaves composition, so the
    // polling stops on navigation away.
    LaunchedEffect(key1 = true) {
        // Fetches the list each time the page is entered: this page has its own model, so coming
        // back from HardSettingPage after an unbind must not keep the unbound router.
        viewModel.getRouterList()
        // Refresh the connected router info every 3 seconds
        while (true) {
            // The request comes before the wait, so the first router-info call runs right after
            // getRouterList returns, and later calls follow every 3000 ms.
            viewModel.getRouterInfo()
            delay(3000)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(loginBgBrush),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This source serves only the add button at the bottom. Each card creates its own source
        // below under the same name, which shadows this one inside the list.
        val interactionSource = remember {
            MutableInteractionSource()
        }
        AppBar(title = "设备列表", color = Color.Transparent)
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .weight(1f)
                .padding(top = 5.dp), content = {
                itemsIndexed(viewModel.routerList.value) { index, data ->
                    val isAccIng = remember {
                        // The flag is remembered per list slot, so every new card starts with
                        // false. Only the polling effect below changes it.
                        mutableStateOf(false)
                    }
                    // Check every 5 seconds whether this router is accelerating a game
                    LaunchedEffect(key1 = data.route_mac) {
                        // The effect is keyed on the MAC, so polling restarts if a different
                        // router lands in this slot. It is cancelled when the card leaves
                        // composition, for example when it scrolls off screen.
                        pollRouterAccing(viewModel, data, isAccIng)
                    }
                    val interactionSource = remember {
                        MutableInteractionSource()
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(76.dp)
                            .clickable(interactionSource, null) {
                                // The selection is written before navigating so the destination
                                // can already read it. launchSingleTop stops a repeated tap from
                                // stacking a second copy of the page when it is already on top.
                                chooseRouter.value = data
                                navController.navigate("HardSettingPage") {
                                    launchSingleTop = true
                                }
                            }
                            .background(Color.White, RoundedCornerShape(8.dp)),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // is_jin chooses between the box icon and the plain router icon.
                        Image(
                            painter = painterResource(id = if (data.is_jin) R.mipmap.ic_router_box_small else R.mipmap.ic_router_small),
                            contentDescription = "Connected Router",
                            modifier = Modifier
                                .padding(horizontal = 12.dp)
                                .size(50.dp)
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(
                                text = data.route_name.toString(),
                                color = titleBlack,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.W500
                            )
                            // Labels are added in a fixed order: the connection label first, then
                            // the acceleration label.
                            val msgArr = ArrayList<String>()
                            val mac = data.route_mac
                            // The connected MAC is normalised before comparison, so
                            // "aa:bb:cc:dd:ee:ff" becomes "AA-BB-CC-DD-EE-FF". route_mac therefore
                            // matches only in that upper-case, dash-separated form. With no router
                            // info the right-hand side is null.
                            if (mac == (connectionRouterInfo.value?.mac?.uppercase()
                                    ?.replace(":", "-"))
                            ) {
                                msgArr.add("连接中")
                            }
                            if (isAccIng.value) {
                                msgArr.add("加速中")
                            }
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // With no labels, the row shows neither icon nor text. With both
                                // labels the text reads "连接中 | 加速中".
                                if (msgArr.isNotEmpty()) {
                                    Image(
                                        painter = painterResource(id = R.mipmap.ic_wifi_blue),
                                        contentDescription = "",
                                        modifier = Modifier
                                            .padding(end = 4.dp)
                                            .size(16.dp),
                                        contentScale = ContentScale.Crop,
                                    )
                                    Text(
                                        text = msgArr.joinToString(" | "),
                                        fontSize = 12.sp,
                                        color = Color(0xFF2777FE),
                                    )
                                }
                            }
                        }
                        Image(
                            painter = painterResource(id = R.mipmap.ic_arrow_right),
                            contentDescription = "arrow",
                            modifier = Modifier
                                .padding(end = 14.dp)
                                .size(16.dp)
                        )
                    }
                }
            })
        // The bottom padding is 88 - 10 = 78 dp. Because the list above takes weight 1f, this
        // button stays pinned below it however long the list is.
        Box(modifier = Modifier.padding(bottom = 88.dp - 10.dp)
            .align(Alignment.CenterHorizontally)
            .size(276.dp, 44.dp)
            .background(startBtnBg, RoundedCornerShape(8.dp))
            .clickable(interactionSource = interactionSource, indication = null) {
                // launchSingleTop stops repeated taps from pushing several copies of the add page
                // when it is already on top.
                navController.navigate("AddRouterPage") {
                    launchSingleTop = true
                }
            }, contentAlignment = Alignment.Center) {
            Text(text = "添加设备", fontSize = 18.sp, color = Color.White)
        }

    }
}
