package com.quatator.route.ui

import androidx.compose.animation.core.animateIntAsState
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatator.route.MainActivity
import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.allReady
import com.quatator.route.localNavController
import com.quatator.route.mode.RouterInfo
import com.quatator.route.ui.theme.titleBlack
import com.quatator.route.util.BasicBottomSheetContentPageView
import com.quatator.route.util.JumpTo
import com.quatator.route.util.listenWifi
import com.quatator.route.util.logD
import kotlinx.coroutines.delay

// Shared state of the home screen: gateway, SDK start-up, connection details and the server picker.
var gateway = ""

/**
 * Process-wide, so the one-time start-up below runs once per process rather than on every entry
 * into HomePage. It is set only after every step has returned, so a cancellation before then
 * repeats the whole block on the next entry.
 */
var hasInitSdk = false

var startConnection = mutableStateOf(false)

val connectionRouterInfo = mutableStateOf<RouterInfo?>(null)

var chooseGameClientList = mutableStateListOf<ChooseGameListData>()

var chooseServerGame = mutableStateOf<ChooseGameListData?>(null)

var chooseServerGameSelectedServer = mutableStateOf<Int>(-1)

var startAccClick: () -> Unit = {}

var startAccBtnState = mutableStateOf(false)


@Composable
fun HomePage() {
    val scope = rememberCoroutineScope()
    val model: MainViewModel = viewModel()
    // These fetches are skipped when the game selection or the game list is already filled, so
    // coming back to this screen does not reload them.
    LaunchedEffect(true) {
        if (chooseNsGame.value == null) {
            model.getNsGameList()
        }
        if (allGameList.isEmpty()) {
            model.preGetGameList()
        }
    }
    val nsPage = model.nsPage
    LaunchedEffect(true) {
        if (!hasInitSdk) {
            model.checkUpdate()
            model.getOpenDialog()
            model.getLastVersion()
            model.getConfig()
            initSdk()
            listenWifi()
            hasInitSdk = true
        }
        // This sits outside the once-only guard, so it runs each time this effect starts.
        model.startHeartBeat()
    }
    // Poll router state every 5 seconds once everything is ready
    LaunchedEffect(key1 = allReady.value) {
        while (true) {
            // allReady is re-read on every pass because it can change while the loop sleeps.
            if (allReady.value) {
                model.getRouterList2()
                model.getRouterInfo()
            }
            // The wait starts after the calls return, so the real period is 5 seconds plus their
            // run time.
            delay(5000)
        }
    }
    // While logged in, re-check the router binding every 5 seconds
    LaunchedEffect(true) {
        while (true) {
            if (MainActivity.isLogin.value) {
                // The first callback clears allReady and the trailing one sets it. Either change
                // restarts the router polling loop above.
                model.isHaveJinRouter(success = {
                    allReady.value = false
                }) {
                    allReady.value = true
                }
                model.getLastVersion()
            }
            delay(5000)
        }
    }
    val controller = localNavController.current
    val selectedTitleIndex = remember {
        mutableStateOf("热点")
    }
    val sheetState = model.sheetState
    // The sheet state comes from the model. This layout's own sheet is empty and has a transparent
    // scrim.
    ModalBottomSheetLayout(sheetContent = { }, sheetState = sheetState, scrimColor = Color.Transparent) {
        Column(modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFE2EDF5)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(top = 44.dp)
                .padding(horizontal = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Box(modifier = Modifier
                    .padding(start = 12.dp)
                    .width(110.dp)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        model.selectedTitleIndex = 1
                    }, contentAlignment = Alignment.TopStart) {
                    Text(text = "用硬件加速", color = titleBlack, fontSize = if(model.selectedTitleIndex == 1) 20.sp else 16.sp, style = MaterialTheme.typography.titleLarge,
                        fontWeight = if(model.selectedTitleIndex == 1) FontWeight.W600 else FontWeight.Normal)
                    if(model.selectedTitleIndex == 1) {
                        Image(
                            painter = painterResource(id = R.mipmap.ic_choose_title),
                            contentDescription = null,
                            modifier = Modifier
                                .size(width = 16.dp, height = 20.dp)
                                .align(alignment = Alignment.BottomEnd)
                        )
                    }
                }
                Box(modifier = Modifier
                    .width(110.dp)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        model.selectedTitleIndex = 2
                    }, contentAlignment = Alignment.TopStart){
                    animateIntAsState(targetValue = if(model.selectedTitleIndex == 2) 20 else 16)
                    Text(text = "用手机加速", color = titleBlack, fontSize = if(model.selectedTitleIndex == 2) 20.sp else 16.sp, style = MaterialTheme.typography.titleLarge,
                        fontWeight = if(model.selectedTitleIndex == 2) FontWeight.W600 else FontWeight.Normal)
                    if(model.selectedTitleIndex == 2) {
                        Image(
                            painter = painterResource(id = R.mipmap.ic_choose_title),
                            contentDescription = null,
                            modifier = Modifier
                                .size(width = 16.dp, height = 20.dp)
                                .align(alignment = Alignment.BottomEnd)
                        )
                    }
                }
                Image(
                    painter = painterResource(id = R.mipmap.ic_head_panda),
                    contentDescription = "Avatar",
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickable(interactionSource = remember {
                            MutableInteractionSource()
                        }, indication = null) {
                            JumpTo("MyPage")
                        }
                )
            }
            // Only index 1 shows MainPage. Every other value, including 2, shows the accelerator
            // page.
            if(model.selectedTitleIndex == 1) {
                MainPage(model = model, controller = controller, scope = scope)
            } else {
                BasicBottomSheetContentPageView(sheetContent = {
                    val nsGameChoose = chooseNsGame.value
                    if(nsGameChoose != null) {
                        ChooserServerBsView(gameData = nsGameChoose, scope = it){
                            // Choosing a server records it and then stops the running acceleration
                            // through stopNsAcc on the same nsPage state.
                            chooseServer.value = it
                            logD("chooseServer. : ${chooseServer.value?.zh_name}")
                            stopNsAcc(nsPage)
                        }
                    }
                }, pageContent = {
                    when(nsPage.value) {
                        1 -> GameCard(nsPage = nsPage, scope = it)
                        2 -> {
                            AccelerationGameCard(nsPage = nsPage, scope = it)
                        }
                        3 -> {
                            nsAccDetail(nsPage = nsPage, scope = it)
                        }
                    }
                })
            }
        }
    }
}
