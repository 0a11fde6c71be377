/*
 * Builds the home screen of a router-based game acceleration app with Jetpack Compose. HomePage
 * starts one-time set-up, the heartbeat and two 5-second polling loops, then switches between a
 * router page (MainPage) and a phone acceleration page based on model.selectedTitleIndex. MainPage
 * shows the bound routers, a membership banner and the connected devices while allReady is true,
 * and binding entry cards while it is false. ClientItem draws one device row, derives its button
 * label from accListData, and sends taps through onChooseGameClick and onAccBtnClick. Top-level
 * mutable states carry the pressed row's game, server and loading flag to the bottom sheet, so
 * onAccBtnClick must write chooseServerGame and chooseServerGameSelectedServer before the server
 * picker (ChooseServerBsView) opens.
 */
package com.quatator.route.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.blankj.utilcode.util.NetworkUtils
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.quatator.route.App
import com.quatator.route.LocalNavController
import com.quatator.route.MainActivity
import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.accListData
import com.quatator.route.allReady
import com.quatator.route.chooseRouterIndex
import com.quatator.route.heartBeatResult
import com.quatator.route.mode.AccListData
import com.quatator.route.mode.ClientData
import com.quatator.route.mode.GameData
import com.quatator.route.mode.RouterInfo
import com.quatator.route.ui.theme.BtnBlue
import com.quatator.route.ui.theme.TitleBlack2
import com.quatator.route.ui.theme.TitleGray
import com.quatator.route.ui.theme.WhiteBtnBg
import com.quatator.route.ui.theme.startBtnBg
import com.quatator.route.ui.theme.titleBlack
import com.quatator.route.util.BasicBottomSheetContentPageView
import com.quatator.route.util.JumpTo
import com.quatator.route.util.UserInfo
import com.quatator.route.util.addSensorsEventV2
import com.quatator.route.util.checkIsFirstInstall
import com.quatator.route.util.goOutWebView
import com.quatator.route.util.isBusiness
import com.quatator.route.util.isRouterHaveNewVersion
import com.quatator.route.util.isRouterNeedForceUpdate
import com.quatator.route.util.isVip
import com.quatator.route.util.listenWifi
import com.quatator.route.util.logD
import com.quatator.route.util.parseAccINetInfoData
import com.quatator.route.util.routerIcon
import com.quatator.route.util.startHelperPage
import com.quatator.route.util.toast
import com.quatator.route.util.version
import com.sobot.chat.ZCSobotApi
import com.sobot.chat.api.apiUtils.SobotBaseUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Shared state of the home screen: gateway, SDK start-up, connection details and the server picker.
var gateway = ""

/**
 * Guards the one-time start-up block in HomePage. It starts false and is set to true only after
 * checkUpdate, getOpenDialog, getLastVersion, getConfig, initSdk and listenWifi have been called.
 * Once it is set, later entries into HomePage skip that block, while startHeartBeat still runs on
 * every entry.
 */
var hasInitSdk = false

var startConnection = mutableStateOf(false)

/**
 * Router the phone is currently connected to, or null. Only its mac is read here. It is
 * upper-cased and each ':' is turned into '-' before it is compared with a route_mac, so
 * "aa:bb:cc:dd:ee:ff" matches "AA-BB-CC-DD-EE-FF". While the value is null, the comparison fails
 * for any non-null route_mac, so no router is marked as connected and no device gets the local
 * badge.
 */
val connectionRouterInfo = mutableStateOf<RouterInfo?>(null)

/**
 * Per-device game choices, matched to a device by mac. ClientItem takes the first entry whose mac
 * equals the device's mac, so a later entry with the same mac is not shown. When a device is
 * accelerating but has no entry here, ClientItem asks the view model for that game's detail.
 */
var chooseGameClientList = mutableStateListOf<ChooseGameListData>()

/**
 * Game choice, together with its device mac, whose servers the picker sheet lists. onAccBtnClick
 * writes it just before the sheet opens, and MainPage's sheet type 1 reads its game's servers,
 * game id and mac from it. While it is null, or its game is null, sheet type 1 renders nothing.
 */
var chooseServerGame = mutableStateOf<ChooseGameListData?>(null)

/**
 * Server id highlighted in the picker. onAccBtnClick sets it to the area_id of the device's
 * running acceleration when there is one, and to -1 otherwise.
 */
var chooseServerGameSelectedServer = mutableStateOf<Int>(-1)

/**
 * Replaced on each accepted "加速" press with a lambda that sets that row's loading flag to true.
 * Until the first such press it does nothing. Any later call therefore marks the most recently
 * pressed row, whichever row is on screen.
 */
var startAccClick: () -> Unit = {}

/**
 * Reassigned by onAccBtnClick to the pressed row's own loading state, not written through. Readers
 * must fetch this var again after a press to reach the row's state. The initial state object is
 * not tied to any row.
 */
var startAccBtnState = mutableStateOf(false)


/**
 * Root of the home screen. It launches the start-up and polling effects, then lays out the title
 * tabs and the avatar over whichever page the selected tab chooses. The bottom sheet from
 * HomeSlots wraps the whole page.
 */
@Composable
fun HomePage() {
    val scope = rememberCoroutineScope()
    // viewModel() with no key returns one MainViewModel per ViewModelStoreOwner. Code that
    // resolves the same owner shares routerList, clientList, sheetState and the title index with
    // this screen.
    val model: MainViewModel = viewModel()
    // Keyed on a constant, so it runs once each time HomePage enters composition. Each request is
    // sent only when its data is missing: the NS game list when no NS game is chosen, and the game
    // list when allGameList is empty.
    LaunchedEffect(true) {
        if (chooseNsGame.value == null) {
            model.getNsGameList()
        }
        if (allGameList.isEmpty()) {
            model.preGetGameList()
        }
    }
    val nsPage = model.nsPage
    // Second once-per-entry effect. The update check, dialog, version, config, SDK and wifi set-up
    // run only while hasInitSdk is false, and the flag is set after all of them. startHeartBeat
    // sits outside the guard, so it is called on every entry into HomePage.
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
        model.startHeartBeat()
    }
    // Poll router state every 5 seconds once everything is ready
    LaunchedEffect(key1 = allReady.value) {
        // The effect is keyed on allReady.value, so it is cancelled and restarted whenever the
        // flag flips. The loop keeps running while the flag is false and only skips the requests,
        // which is why the inner check is needed. A flip to true therefore fetches the router list
        // and router info at once, then every 5000 ms.
        while (true) {
            if (allReady.value) {
                model.getRouterList()
                model.getRouterInfo()
            }
            delay(5000)
        }
    }
    // While logged in, re-check the router binding every 5 seconds
    LaunchedEffect(true) {
        while (true) {
            if (MainActivity.isLogin.value) {
                // isHaveJinRouter takes two callbacks: the success one clears allReady and the
                // trailing one sets it. Either change restarts the router poll above. This check
                // and getLastVersion repeat every 5000 ms only while logged in; a logged-out user
                // only waits.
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
    val controller = LocalNavController.current
    val selectedTitleIndex = remember {
        mutableStateOf("热点")
    }
    // The sheet state comes from the view model, and its content comes from
    // HomeSlots.homeSheetContent. The transparent scrim leaves the page behind the sheet undimmed.
    val sheetState = model.sheetState
    ModalBottomSheetLayout(sheetContent = HomeSlots.homeSheetContent, sheetState = sheetState, scrimColor = Color.Transparent) {
        Column(modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFE2EDF5)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(top = 44.dp)
                .padding(horizontal = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Tapping a title only writes model.selectedTitleIndex. The font size, the weight
                // and the marker image are all recomputed from it: 20.sp and W600 for the chosen
                // tab, 16.sp and Normal otherwise. The null indication removes the ripple.
                Box(modifier = Modifier
                    .padding(start = 12.dp)
                    .width(110.dp)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        model.selectedTitleIndex = 1
                    }, contentAlignment = Alignment.TopStart) {
                    Text(text = "用硬件加速", color = titleBlack, fontSize = if(model.selectedTitleIndex == 1) 20.sp else 16.sp, style = MaterialTheme.typography.titleLarge,
                        fontWeight = if(model.selectedTitleIndex == 1) FontWeight.W600 else FontWeight.Normal)
                    // The marker image is drawn only under the chosen title, pinned to the bottom
                    // end of its 110 dp box.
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
                // The avatar opens MyPage through JumpTo, with no ripple.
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
            // Value 1 shows the router page. Any other value, including 2, shows the phone
            // acceleration page, whose content is chosen by nsPage.
            if(model.selectedTitleIndex == 1) {
                MainPage(model = model, controller = controller, scope = scope)
            } else {
                BasicBottomSheetContentPageView(sheetContent = {
                    val nsGameChoose = chooseNsGame.value
                    if(nsGameChoose != null) {
                        // The sheet body is built only while chooseNsGame holds a game; otherwise
                        // the sheet is empty. Picking a server stores it in chooseServer, logs its
                        // zh_name and then calls stopNsAcc with nsPage.
                        ChooserServerBsView(game = nsGameChoose, bs = it){
                            chooseServer.value = it
                            logD("chooseServer. : ${chooseServer.value?.zh_name}")
                            stopNsAcc(nsPage)
                        }
                    }
                }, content = {
                    when(nsPage.value) {
                        1 -> GameCard(nsPage = nsPage, bs = it)
                        2 -> {
                            AccelerationGameCard(nsPage = nsPage, bs = it)
                        }
                        3 -> {
                            nsAccDetail(nsPage = nsPage, bs = it)
                        }
                    }
                })
            }
        }
    }
}


/**
 * 终端item
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ClientItem(
    item: ClientData,
    bs: ModalBottomSheetState,
    bsType: MutableState<Int>,
) {
    val viewModel: MainViewModel = viewModel()
    // Both lookups run on every recomposition. chooseGame matches chooseGameClientList by
    // item.mac, and accState matches accListData by the client's mac. Either one is null when the
    // device has no entry.
    val chooseGame = chooseGameClientList.firstOrNull { it.mac == item.mac }
    val accState = accListData.value.firstOrNull { it.client.mac == item.mac }
    // Recomputed only when accState changes. The result's msg is parsed and its avg is taken. A
    // missing result, a missing msg or a failed parse yields null, which hides the delay row
    // below.
    val avgDelay by remember(accState) {
        derivedStateOf {
            accState?.result?.msg.parseAccINetInfoData()?.avg
        }
    }
    var shouldAnimate by remember { mutableStateOf(true) }
    val scrollState = rememberScrollState()
    // 名称过长时来回滚动显示
    LaunchedEffect(shouldAnimate) {
        // Scrolls to the end over 4000 ms after a 10 ms delay, holds for 2000 ms, jumps back to 0
        // and holds another 2000 ms. It then flips shouldAnimate, which restarts this effect, so
        // one cycle takes about 8010 ms. When the name fits, maxValue is 0 and nothing moves, but
        // the loop still runs.
        scrollState.animateScrollTo(
            value = scrollState.maxValue,
            animationSpec = tween(
                durationMillis = 4000,
                delayMillis = 10,
                easing = CubicBezierEasing(0f, 0f, 0f, 0f)
            )
        )
        delay(2000)
        scrollState.scrollTo(0)
        delay(2000)
        shouldAnimate = !shouldAnimate
    }

    // Keyed on both lookups, so it runs again when acceleration starts or a game choice appears.
    // The detail is requested only for a device that is accelerating without a stored game choice,
    // passing its os, the game id converted to Int, and its mac.
    LaunchedEffect(accState, chooseGame) {
        if (accState != null && chooseGame == null) {
            viewModel.getGameDetail(item.os, accState.game_id.toInt(), item.mac)
        }
    }
    val coroutineScope = rememberCoroutineScope()
    val navController = LocalNavController.current
    // Label taken from the device's acceleration entry: result code 0 gives "停止", code 1 gives
    // "加速中", and any other code, a null result or no entry gives "加速". For example, an entry with
    // code 0 makes the button stop acceleration.
    val clientStatus = if (accState != null) {
        if (accState.result?.code == 0) {
            "停止"
        } else if (accState.result?.code == 1) {
            "加速中"
        } else {
            "加速"
        }
    } else {
        "加速"
    }
    // Set to true through startAccClick after this row's "加速" press. It covers the wait until
    // accListData reports the new state.
    val isLoadingAcc = remember {
        mutableStateOf(false)
    }
    // While the loading flag is set, the label is "加速中" whatever clientStatus says; otherwise it
    // follows clientStatus. The remember keys rebuild the derived state whenever either input
    // changes.
    val isLoadingAccUI by remember(clientStatus, isLoadingAcc.value) {
        derivedStateOf {
            if (isLoadingAcc.value) {
                "加速中"
            } else {
                clientStatus
            }
        }
    }
    // Clears the loading flag after 5000 ms if it is still set. A press that never produces an
    // acceleration entry therefore falls back to the clientStatus label. Setting the flag to false
    // earlier changes the key and cancels this wait.
    LaunchedEffect(isLoadingAcc.value) {
        if (!isLoadingAcc.value) return@LaunchedEffect
        delay(5000L)
        if (isLoadingAcc.value) {
            isLoadingAcc.value = false
        }
    }

    Row(
        modifier = Modifier.padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        //终端类型
        var clientTypeMipmap: Int = R.mipmap.ic_android
        // os is lower-cased before matching, so "Windows" and "WINDOWS" both map to the PC icon.
        // The else branch gives the unknown icon, for example for an empty os.
        when (item.os.lowercase()) {
            "windows", "linux", "mac" -> {
                clientTypeMipmap = R.mipmap.ic_pc
            }

            "android" -> {
                clientTypeMipmap = R.mipmap.ic_android
            }

            "switch", "switch2" -> {
                clientTypeMipmap = R.mipmap.ic_switch
            }

            "ps", "ps3", "ps vita", "ps4", "ps5", "ps2" -> {
                clientTypeMipmap = R.mipmap.ic_ps4
            }

            "ios" -> {
                clientTypeMipmap = R.mipmap.ic_apple
            }

            "Wii", "ds", "GameCube" -> {
                clientTypeMipmap = R.mipmap.ic_android
            }

            "xbox 360", "xbox" -> {
                clientTypeMipmap = R.mipmap.ic_xbox
            }

            "steamdeck" -> {
                clientTypeMipmap = R.mipmap.ic_steam
            }

            else -> {
                clientTypeMipmap = R.mipmap.ic_unknow
            }
        }
        Image(
            painterResource(id = clientTypeMipmap),
            "",
            Modifier
                .padding(end = 12.dp)
                .size(46.dp),
            contentScale = ContentScale.Fit
        )

        //中间
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            //设备名称与ip
            Row(verticalAlignment = Alignment.CenterVertically) {
                //本机图标
                if (item.ip == NetworkUtils.getIpAddressByWifi()
                    && viewModel.routerList.value[chooseRouterIndex].route_mac
                    == connectionRouterInfo.value?.mac?.uppercase()?.replace(":", "-")
                ) {
                    // The local-device badge needs both conditions. The device ip must equal this
                    // phone's wifi ip, and the router at chooseRouterIndex in routerList must be
                    // the connected one, after its mac is upper-cased with ':' turned into '-'.
                    Image(
                        painterResource(id = R.mipmap.ic_benji),
                        "",
                        Modifier
                            .padding(end = 8.dp)
                            .size(width = 24.dp, height = 14.dp),
                        contentScale = ContentScale.Fit
                    )
                }
                //已绑定
                if (isBusiness.value && item.binding == true) {
                    // The binding badge appears only in business mode and only when binding is
                    // exactly true; false or null hide it.
                    Image(
                        painterResource(id = R.mipmap.ic_link), "",
                        Modifier
                            .padding(end = 4.dp)
                            .size(14.dp), contentScale = ContentScale.Fit
                    )
                }
                // A hostname containing "unknown" is replaced by the os. The name scrolls
                // horizontally through the scrollState animated above. Offline devices are drawn
                // at alpha 0.5.
                Text(
                    text = if (item.hostname.contains("unknown")) item.os else item.hostname,
                    modifier = Modifier
                        .weight(1f)
                        .horizontalScroll(scrollState),
                    color = Color(0xFF333333).copy(
                        alpha = if (item.online) 1f else 0.5f
                    ),
                    fontSize = 16.sp,
                    fontWeight = FontWeight(500),
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                //设备ip
                Text(
                    text = " ${item.ip}",
                    modifier = Modifier
                        .padding(start = 8.dp, end = 4.dp)
                        .weight(1f),
                    color = Color(0xFFB6B6B6),
                    fontSize = 12.sp,
                    lineHeight = 12.sp,
                    maxLines = 1
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                //选择游戏
                Row(
                    modifier = Modifier
                        .padding(end = 6.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // Game choice is blocked while the status is "加速中"; onChooseGameClick
                            // opens "ChooseGame/{os}/{mac}" only while the device is not accelerating.
                            if (clientStatus == "加速" || clientStatus == "停止") {
                                onChooseGameClick(clientStatus, navController, item)
                            }
                        }
                        .background(Color(0xFFEDF7FA), RoundedCornerShape(4.dp))
                        .padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows the stored game's name, an empty string when the stored choice has no
                    // game, or "选择游戏" when the device has no choice. Its width stays between 10
                    // and 120 dp, with an ellipsis past that.
                    Text(
                        text = if (chooseGame != null) {
                            chooseGame.game?.game_name ?: ""
                        } else {
                            "选择游戏"
                        },
                        modifier = Modifier.widthIn(min = 10.dp, max = 120.dp),
                        color = Color(0xFF2777FE),
                        fontSize = 12.sp,
                        lineHeight = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Image(
                        painterResource(id = R.mipmap.ic_arrow_down_blue), "",
                        Modifier
                            .padding(start = 4.dp)
                            .size(12.dp),
                        contentScale = ContentScale.Fit
                    )
                }
                //延迟
                if (avgDelay != null) {
                    // The delay row appears only when avgDelay is non-null; for example, an avg of
                    // 35 shows "35ms" in green.
                    Image(
                        painterResource(id = R.mipmap.ic_delay),
                        "",
                        Modifier
                            .padding(end = 4.dp)
                            .size(10.dp),
                        contentScale = ContentScale.FillBounds
                    )
                    Text(
                        text = "${avgDelay}ms",
                        modifier = Modifier,
                        color = Color(0xFF04D26B),
                        fontSize = 12.sp,
                        lineHeight = 12.sp
                    )
                }
            }
        }

        // Online devices get the action button. Offline ones show "离线" in red and have no button,
        // so an offline device cannot be started or stopped from this row.
        if (item.online) {
            //加速按钮状态
            Box(
                modifier = Modifier
                    .size(width = 60.dp, height = 28.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        if (clientStatus == "停止" || clientStatus == "加速") {
                            // "加速" opens the server sheet (type 1) for the picked game, "停止"
                            // stops the running acceleration; the login, VIP and firmware gates
                            // come first.
                            onAccBtnClick(clientStatus, isLoadingAcc, chooseGame, accState, coroutineScope, bsType, bs, viewModel)
                        }
                    }
                    .background(
                        if (isLoadingAccUI != "加速") {
                            WhiteBtnBg
                        } else {
                            startBtnBg
                        },
                        RoundedCornerShape(4.dp)
                    )
                    .border(
                        width = 1.dp,
                        color = if (isLoadingAccUI != "加速") Color(0xFF2777FE) else Color.Transparent,
                        shape = RoundedCornerShape(4.dp)
                    )
                    .padding(horizontal = 3.dp),
                contentAlignment = Alignment.Center
            ) {
                // "加速" is drawn as white text on startBtnBg with no border. Any other label, "停止"
                // or "加速中", is drawn as blue text on WhiteBtnBg with a 1 dp blue border, so a
                // loading row looks the same as a running one.
                Text(
                    text = isLoadingAccUI,
                    color = if (isLoadingAccUI == "加速") Color.White else Color(0xFF2777FE),
                    fontSize = 12.sp
                )
            }
        } else {
            //已断线图标
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painterResource(id = R.mipmap.ic_red_error2), "",
                    Modifier
                        .padding(end = 4.dp)
                        .size(12.dp), contentScale = ContentScale.Fit
                )
                Text(
                    text = "离线",
                    color = Color(0xFFEA0000),
                    fontSize = 12.sp
                )
            }
        }
    }
}


// Game selection is only allowed while no acceleration is running.
private fun onChooseGameClick(accText: String, navController: NavHostController, clientData: ClientData) {
    // Only "加速" navigates. Any other label, in practice "停止" since the caller filters out "加速中",
    // shows the stop-first toast instead.
    if (accText == "加速") {
        // The route carries the device's os and mac as path segments, for example os "android" and
        // mac m give "ChooseGame/android/m". launchSingleTop stops repeated taps from stacking the
        // destination when it is already on top.
        navController.navigate("ChooseGame/${clientData.os}/${clientData.mac}") {
            launchSingleTop = true
        }
    } else {
        toast("请先停止加速再切换游戏")
    }
}

/**
 * The checks run in order and stop at the first failure: not logged in opens LoginScreen, not VIP
 * shows the VIP dialog, then the firmware gate. chooseRouter must hold a router when this runs.
 * After all checks pass, the label decides: "加速" prepares the picker, "停止" with an entry asks the
 * view model to stop it remotely, and "停止" without an entry does nothing.
 */
@OptIn(ExperimentalMaterialApi::class)
private fun onAccBtnClick(
    accText: String,
    accBtnState: MutableState<Boolean>,
    gameData: ChooseGameListData?,
    accData: AccListData?,
    scope: CoroutineScope,
    bsType: MutableState<Int>,
    sheetState: ModalBottomSheetState,
    viewModel: MainViewModel
) {
    if (!MainActivity.isLogin.value) {
        JumpTo("LoginScreen")
        return
    }
    if (!isVip.value) {
        showVipTipsDialog.value = true
        return
    }
    // Online routers that must be updated block acceleration until the firmware is upgraded.
    if (isRouterNeedForceUpdate(chooseRouter.value!!)
        && isRouterHaveNewVersion(chooseRouter.value!!)
        && chooseRouter.value!!.status != "offline"
    ) {
        toast("请先升级固件版本")
        showUpdateGujianDialog.value = true
        return
    }
    if (accText == "加速") {
        // A second press while this row is already loading is ignored, so the sheet is not
        // reopened and the globals are not overwritten.
        if (accBtnState.value) {
            return
        }
        // Both globals point at this row before the sheet opens, so a later startAccClick call
        // marks this row as loading. They are written even when no game is chosen and the sheet
        // stays closed.
        startAccBtnState = accBtnState
        startAccClick = {
            accBtnState.value = true
        }
        // Without a stored game choice the sheet is not opened and a toast asks for a game. With
        // one, the highlighted server falls back to -1 when the device has no running
        // acceleration.
        if (gameData != null) {
            chooseServerGame.value = gameData
            chooseServerGameSelectedServer.value = accData?.area_id ?: -1
            // sheetState.show() suspends, so it runs in the scope; the sheet type is set first so
            // the server picker is present when it opens.
            scope.launch {
                showServerPickerSheet(bsType, sheetState)
            }
        } else {
            toast("请选择要加速的游戏")
        }
    } else if (accText == "停止" && accData != null) {
        viewModel.remoteStopAcc(accData)
    }
}

/**
 * Sheet body that lists unknown devices by position as "未知设备-A" plus index + 1, each with its ip;
 * three devices show A1 to A3. The footer opens the helper page when tapped anywhere on it, not
 * only on the blue span.
 */
@Composable
fun unknownListBsView(unknownList:List<ClientData>){
    Box(
        modifier = Modifier
            .navigationBarsPadding()
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 16.dp, vertical = 20.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column (verticalArrangement = Arrangement.spacedBy(20.dp)){
            Text(
                text = "未知设备",
                color = titleBlack,
                fontSize = 16.sp,
                fontWeight = FontWeight.W500
            )
            unknownList.forEachIndexed { index, clientData ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(id = R.mipmap.ic_unknow),
                        contentDescription = "",
                        modifier = Modifier
                            .padding(end = 12.dp)
                            .size(44.dp)
                    )
                    Text(
                        text = "未知设备-A${index + 1}",
                        color = titleBlack,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.W500
                    )
                    Text(
                        text = clientData.ip, modifier = Modifier.padding(start = 8.dp),
                        color = Color(0xffb6b6b6),
                        fontSize = 12.sp
                    )
                }
            }
            Text(
                text = buildAnnotatedString {
                    append("*可重新连接WIFI/有线网络识别未知设备，若未识别到链接设备 ")
                    withStyle(style = SpanStyle(color = Color(0xff2777fe))) {
                        append("请联系客服")
                    }
                },
                modifier = Modifier.clickable {
                    startHelperPage()
                },
                color = Color(0xff737373),
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(20.dp))
        }
    }
}


private fun readState(state: MutableState<String>): String = state.value

/**
 * Reports the start event after 2000 ms on a new MainScope rather than on the receiver, so the
 * caller's scope ending does not cancel the report. UserInfo.version is written only on first
 * install. The chat SDK's API host is then set and the SDK is initialised with the application
 * object.
 */
fun CoroutineScope.initSdk() {

    // 上报启动事件：首次安装为 "1"，否则为 "3"
    if (checkIsFirstInstall()) {
        UserInfo.version = version
        MainScope().launch {
            delay(2000)
            addSensorsEventV2(
                "APPclient_starts",
                mapOf("status" to "1")
            )
        }
    } else {
        MainScope().launch {
            delay(2000)
            addSensorsEventV2(
                "APPclient_starts",
                mapOf("status" to "3")
            )
        }
    }
    // 设置API地址
    SobotBaseUrl.setApi_Host("https://www.soboten.com");
    // 初始化SDK
    ZCSobotApi.initSobotSDK(App.application, "YOUR_SOBOT_APP_KEY", "");
}


@OptIn(ExperimentalMaterialApi::class, ExperimentalFoundationApi::class, ExperimentalPermissionsApi::class)
@Composable
private fun MainPage(model: MainViewModel, controller: NavHostController, scope: CoroutineScope) {
    // Sheet type: 1 is the server picker and 2 is the unknown-device list; it starts at 1. Any
    // other value renders an empty sheet.
    val bsType = remember { mutableStateOf(1) }
    val coroutineScope = rememberCoroutineScope()

    // Clients whose os is "unknown" or empty, recomputed from clientList on every recomposition.
    // The same list feeds the link count and sheet type 2.
    val unknownList = model.clientList.value.filter { it.os == "unknown" || it.os.isEmpty() }


    BasicBottomSheetContentPageView(sheetContent = { modalBottomSheetState->
        when (bsType.value) {
            1 -> {
                // Type 1 renders only when chooseServerGame and its game are both set. It passes
                // the game's servers, the highlighted server id, the game id, the stored mac and
                // the sheet state.
                chooseServerGame.value?.run {
                    game?.let { ChooseServerBsView(
                        it.servers,
                        chooseServerGameSelectedServer.value,
                        it.game_id,
                        mac,
                        modalBottomSheetState
                    ) }
                }

            }
            2 -> unknownListBsView(unknownList)
        }

    }, content = { modalBottomSheetState ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // allReady switches the page. True shows the routers, the membership banner and
                // the device list; false shows the binding entry cards. allReady is driven by the
                // login poll in HomePage.
                if (allReady.value) {
                    //展示路由器
                    if (model.routerList.value.isNotEmpty() && model.routerList.value.size == 1) {
                        val data = model.routerList.value.first()
                        Row(modifier = Modifier
                            .padding(
                                horizontal = 16.dp
                            )
                            .align(Alignment.Start), verticalAlignment = Alignment.CenterVertically) {
                            Row(
                                modifier = Modifier
                                    .size(291.dp, 98.dp)
                                    .background(
                                        Color.White, RoundedCornerShape(8.dp)
                                    ),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Image(
                                    painter = painterResource(id = routerIcon(data)),
                                    contentDescription = "Connected Router",
                                    modifier = Modifier
                                        .padding(horizontal = 16.dp)
                                        .size(70.dp)
                                )

                                Column(horizontalAlignment = Alignment.Start) {
                                    Text(
                                        text = data.route_name,
                                        color = titleBlack,
                                        fontWeight = FontWeight.W500,
                                        fontSize = 14.sp,
                                    )

                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Collects up to two labels joined by " | ". "连接中" is
                                        // added when this router is the connected one, and "加速中"
                                        // whenever accListData has any entry, not only for this
                                        // router. Both give "连接中 | 加速中", and neither shows no
                                        // text. The wifi icon appears only with "连接中".
                                        val state = mutableListOf<String>()
                                        if (data.route_mac == connectionRouterInfo.value?.mac?.uppercase()?.replace(":", "-")) {
                                            state.add("连接中")
                                        }
                                        if (accListData.value.isNotEmpty()) {
                                            state.add("加速中")
                                        }
                                        if (state.contains("连接中")) {
                                            Image(
                                                painter = painterResource(id = R.mipmap.ic_wifi_blue),
                                                contentDescription = "",
                                                modifier = Modifier
                                                    .padding(end = 4.dp)
                                                    .size(16.dp),
                                                contentScale = ContentScale.Crop
                                            )
                                        }


                                        if (state.isNotEmpty()) {
                                            Text(
                                                text = state.joinToString(" | "),
                                                color = Color(0xFF2777FE),
                                                fontSize = 14.sp
                                            )
                                        }

                                    }


                                    // The upgrade hint appears only for a router with a new
                                    // version that is not offline. A tap writes the router to
                                    // chooseRouter before navigating to HardSettingPage.
                                    if (isRouterHaveNewVersion(data) && data.status!= "offline") {
                                        val interactionSource = remember { MutableInteractionSource() }
                                        val text = buildAnnotatedString {
                                            withStyle(style = SpanStyle(Color(0xFFEA0000))) {
                                                append("*")
                                            }
                                            append("固件可")
                                            withStyle(style = SpanStyle(Color(0xFF2777FE))) {
                                                append("升级")
                                            }
                                        }
                                        Text(
                                            text = text,
                                            color = titleBlack,
                                            fontSize = 12.sp,
                                            modifier = Modifier
                                                .padding(top = 2.dp)
                                                .clickable(
                                                    interactionSource = interactionSource,
                                                    indication = null
                                                ) {
                                                    chooseRouter.value = data
                                                    controller.navigate("HardSettingPage") {
                                                        launchSingleTop = true
                                                    }
                                                })
                                    }


                                }
                            }

                            Spacer(modifier = Modifier.weight(1f))


                            // The settings icon opens ClientListPage and the add icon opens
                            // AddRouterPage, both single-top. The 98 dp height matches the router
                            // card.
                            Column(
                                modifier = Modifier
                                    .height(98.dp)
                                    .width(44.dp)
                                    .background(
                                        color = Color.White,
                                        shape = RoundedCornerShape(8.dp)
                                    )
                                    .padding(vertical = 11.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                val interactionSource = remember { MutableInteractionSource() }
                                Image(
                                    painter = painterResource(id = R.mipmap.ic_set_router),
                                    contentDescription = "",
                                    modifier = Modifier
                                        .size(28.dp)
                                        .clickable(
                                            interactionSource = interactionSource,
                                            indication = null
                                        ) {
                                            controller.navigate("ClientListPage") {
                                                launchSingleTop = true
                                            }
                                        })
                                Spacer(modifier = Modifier.weight(1f))
                                val interactionSource2 = remember { MutableInteractionSource() }
                                Image(
                                    painter = painterResource(id = R.mipmap.ic_add),
                                    contentDescription = "",
                                    modifier = Modifier
                                        .size(28.dp)
                                        .clickable(
                                            interactionSource = interactionSource2,
                                            indication = null
                                        ) {
                                            controller.navigate("AddRouterPage") {
                                                launchSingleTop = true
                                            }
                                        })

                            }

                        }

                    } else if (model.routerList.value.isNotEmpty() && model.routerList.value.size > 1) {
                        LazyRow(
                            modifier = Modifier
                                .padding(
                                    horizontal = 16.dp
                                )
                                .align(Alignment.Start),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            val list = model.routerList.value
                            // Each router card selects its router (MainPageSelectRouter) and shows its
                            // connection, acceleration and upgrade state.
                            items(list.size) { index ->
                                RouterItemContent(list, model, controller).invoke(this, index)
                            }

                            item {
                                Column(
                                    modifier = Modifier
                                        .height(98.dp)
                                        .width(44.dp)
                                        .background(
                                            color = Color.White,
                                            shape = RoundedCornerShape(8.dp)
                                        )
                                        .padding(vertical = 11.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    val interactionSource = remember { MutableInteractionSource() }
                                    Image(
                                        painter = painterResource(id = R.mipmap.ic_set_router),
                                        contentDescription = "",
                                        modifier = Modifier
                                            .size(28.dp)
                                            .clickable(
                                                interactionSource = interactionSource,
                                                indication = null
                                            ) {
                                                controller.navigate("ClientListPage") {
                                                    launchSingleTop = true
                                                }
                                            })
                                    Spacer(modifier = Modifier.weight(1f))
                                    val interactionSource2 = remember { MutableInteractionSource() }
                                    Image(
                                        painter = painterResource(id = R.mipmap.ic_add),
                                        contentDescription = "",
                                        modifier = Modifier
                                            .size(28.dp)
                                            .clickable(
                                                interactionSource = interactionSource2,
                                                indication = null
                                            ) {
                                                controller.navigate("AddRouterPage") {
                                                    launchSingleTop = true
                                                }
                                            })

                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    Box(
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .fillMaxWidth()
                            .height(52.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The background image, the title, the subtitle and the button image all
                        // switch on isVip. A member sees the pc_vip_time from heartBeatResult
                        // followed by "到期".
                        Image(
                            painter = painterResource(id = if (isVip.value) R.mipmap.ic_vip_bg else R.mipmap.ic_not_vip_bg),
                            contentDescription = "",
                            modifier = Modifier.fillMaxSize()
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(
                                    start = 12.dp,
                                    end = 12.dp
                                ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Free-time mode replaces the member texts and the charge button
                            // entirely. Its right-hand text appears only when freeTimeText is
                            // neither null nor empty.
                            if (MainActivity.showFreeTimeText.value){
                                Text(
                                    text = "加速免费，畅享游戏",
                                    color = Color(0xFFFFE8B7),
                                    fontSize = 16.sp,
                                    lineHeight = 19.sp,
                                )
                                if(!MainActivity.freeTimeText.value.isNullOrEmpty()){
                                    Spacer(Modifier.weight(1f))
                                    Text(
                                        text = MainActivity.freeTimeText.value,
                                        color = Color(0xFFFFE8B7),
                                        fontSize = 10.sp,
                                        lineHeight = 19.sp,
                                    )
                                }
                            }else{
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = if (isVip.value) {
                                            " 您已是会员"
                                        } else {
                                            " 尊享加速体验"
                                        },
                                        color =  if (isVip.value) Color(0xFFFFE8B7) else Color.White,
                                        fontSize = 16.sp,
                                        lineHeight = 19.sp,
                                    )
                                    Spacer(modifier = Modifier.height(2.dp))
                                    Text(
                                        text = if (isVip.value) {
                                            "${heartBeatResult?.pc_vip_time} 到期"
                                        } else {
                                            "开通即可开启电竞加速体验"
                                        },
                                        color = Color.White.copy(0.7f),
                                        fontSize = 12.sp,
                                        lineHeight = 19.sp
                                    )

                                }
                                val interactionSource = remember { MutableInteractionSource() }
                                Image(
                                    painter = painterResource(id = if (isVip.value) R.mipmap.ic_btn_xufei else R.mipmap.ic_btn_kaitong),
                                    contentDescription = "",
                                    modifier = Modifier
                                        .size(52.dp, 24.dp)
                                        .clickable(
                                            interactionSource = interactionSource,
                                            indication = null
                                        ) {
                                            // Business users go to BusinessChargePage and others
                                            // to ChargePage, whether they are members or not.
                                            JumpTo(if(isBusiness.value) "BusinessChargePage" else "ChargePage")
                                        },
                                    contentScale = ContentScale.FillBounds
                                )
                            }

                        }

                    }


                    // weight(1f) gives the list the remaining height of the column, so rows scroll
                    // inside the white rounded panel while the routers and the banner stay in
                    // place.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .background(
                                color = Color.White, shape = RoundedCornerShape(
                                    topStart = 16.dp, topEnd = 16.dp
                                )
                            )
                            .padding(
                                horizontal = 16.dp, vertical = 20.dp
                            ),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The header stays pinned while rows scroll beneath it. Its white
                        // background keeps the rows from showing through.
                        stickyHeader {
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .background(Color.White),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                if (isBusiness.value){
                                    Text(
                                        text = "在线列表 ",
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.W500,
                                        lineHeight = 26.sp,
                                    )
                                    // Of the two counts, the first is online
                                    // clients with a non-empty os, the second is all clients with
                                    // a non-empty os. For example, 3 online out of 5 shows
                                    // "(3/5)".
                                    val onlineCount = model.clientList.value.filter { it.online && it.os.isNotEmpty() }.size
                                    val deviceCount = model.clientList.value.filter { it.os.isNotEmpty() }.size
                                    Text(
                                        text = "($onlineCount/$deviceCount)",
                                        color = Color(0xFFB6B6B6),
                                        fontSize = 12.sp,
                                        lineHeight = 26.sp,
                                    )
                                    Spacer(modifier = Modifier.weight(1f))
                                    Row(modifier = Modifier
                                        .height(24.dp)
                                        .background(
                                            Color(0x1A2777FE),
                                            shape = RoundedCornerShape(4.dp)
                                        )
                                        .padding(horizontal = 7.dp)
                                        .clickable {
                                            JumpTo("BindDeviceListScreen")
                                        },verticalAlignment = Alignment.CenterVertically){
                                        Image(
                                            painter = painterResource(id = R.mipmap.ic_link),
                                            contentDescription = "",
                                            modifier = Modifier
                                                .padding(end = 4.dp)
                                                .size(12.dp)
                                        )
                                        Text(
                                            text = "绑定设备",
                                            color = Color(0xFF2777FE),
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.W500,
                                            lineHeight = 26.sp,
                                        )
                                        // The red dot appears when any client has binding exactly
                                        // false; a null binding does not count.
                                        if (model.clientList.value.any { it.binding == false }){
                                            Spacer(Modifier.padding(start = 4.dp).size(4.dp).background(Color(0xFFEA0000), shape = CircleShape))
                                        }
                                    }
                                }else{
                                    Text(
                                        text = "已连接设备",
                                        fontSize = 16.sp,
                                        fontWeight = FontWeight.W500,
                                        lineHeight = 26.sp,
                                    )

                                    Spacer(modifier = Modifier.weight(1f))
                                    Text(
                                        text = "最多可同时加速2台设备",
                                        color = Color(0xFF737373),
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        }

                        // A non-empty clientList shows device rows and the unknown-device link. An
                        // empty one shows the no-device picture with text that depends on the
                        // router state.
                        if (model.clientList.value.isNotEmpty()) {
                            // Rows are limited to clients with a non-empty os. An os of "unknown"
                            // is not empty, so such clients get a row here and are also counted in
                            // unknownList.
                            val clientList = model.clientList.value.filter { it.os.isNotEmpty() }
                            // Each device row: its game choice, acceleration button and state.
                            items(clientList.size) { index ->
                                MainPageItemContent(clientList, modalBottomSheetState, bsType).invoke(this, index)
                            }



                            item {
                                // The unknown-device link appears only when unknownList has
                                // entries, and its count matches the sheet's list.
                                if (unknownList.isNotEmpty()) {
                                    Spacer(modifier = Modifier.height(20.dp))
                                    //展示未知设备
                                    Text(
                                        text = "未知设备 (${unknownList.size})",
                                        modifier = Modifier.clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null
                                        ) {
                                            // bsType is set to 2 before show(), so the sheet opens
                                            // on the unknown-device list rather than the server
                                            // picker.
                                            coroutineScope.launch {
                                                bsType.value = 2
                                                modalBottomSheetState.show()
                                            }
                                        },
                                        color = Color(0xFF737373),
                                        fontSize = 12.sp
                                    )
                                }
                            }
                        } else {
                            item {
                                Image(
                                    painter = painterResource(id = R.mipmap.ic_no_device),
                                    contentDescription = "",
                                    modifier = Modifier
                                        .padding(top = 60.dp, bottom = 24.dp)
                                        .size(120.dp, 60.dp),
                                    contentScale = ContentScale.FillBounds
                                )
                                // The text depends on the selected router: "路由器已断开，查看 " plus a
                                // blue "解决方案" when it is offline, otherwise "暂无连接设备". Any
                                // exception while reading routerList at chooseRouterIndex, for
                                // example on an empty list, falls back to "暂无连接设备".
                                val text = buildAnnotatedString {
                                    try {
                                        if (model.routerList.value[chooseRouterIndex].status == "offline") {
                                            append("路由器已断开，查看 ")
                                            withStyle(style = SpanStyle(Color(0xFF2777FE))) {
                                                append("解决方案")
                                            }
                                        } else {
                                            append("暂无连接设备")
                                        }
                                    } catch (e: Exception) {
                                        append("暂无连接设备")
                                    }
                                }
                                val interactionSource = remember { MutableInteractionSource() }
                                // A tap anywhere on the text opens the disconnect help page, in
                                // the plain "暂无连接设备" case too.
                                Text(text = text,
                                     color = Color(0xFF737373),
                                     fontSize = 14.sp,
                                     modifier = Modifier.clickable(interactionSource = interactionSource, indication = null
                                    ) {
                                        goWebView(url = "https://www.vendor.example/html/disconnect-agreement.html")
                                    })
                                // The reinstall button needs a non-empty router list, the router
                                // at chooseRouterIndex reported as "offline", and is_jin false
                                // for it. Online routers and is_jin routers never get the button
                                // here.
                                if (!model.routerList.value.isNullOrEmpty() && model.routerList.value[chooseRouterIndex].status ==  "offline"&& !model.routerList.value[chooseRouterIndex].is_jin) {
                                    Spacer(modifier = Modifier.height(20.dp))
                                    val interactionSource = remember { MutableInteractionSource() }
                                    Box(
                                        modifier = Modifier
                                            .size(124.dp, 44.dp)
                                            .background(
                                                startBtnBg, CircleShape
                                            )
                                            .clickable(
                                                interactionSource = interactionSource,
                                                indication = null
                                            ) {
                                                // justInstall and InstallPluginRouterName are set
                                                // before JumpTo, so the install page can read them
                                                // when it opens.
                                                justInstall = true
                                                InstallPluginRouterName.value =
                                                    model.routerList.value[chooseRouterIndex].model
                                                JumpTo("InstallPluginPage")
                                            }, contentAlignment = Alignment.Center) {
                                        Text(
                                            text = "重装插件",
                                            color = Color.White,
                                            fontWeight = FontWeight.W400,
                                            fontSize = 16.sp,
                                        )
                                    }
                                }
                            }
                        }

                        item(content = HomeSlots.homeListSpacer)


                    }

                } else {
                    rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
                        if (isGranted) {
                            "定位权限已授予".logD()
                        } else {
                            "定位权限被拒绝".logD()
                        }
                    }

                    Column(
                        modifier = Modifier
                            .padding(top = 30.dp)
                            .padding(horizontal = 16.dp)
                            .background(Color.White, RoundedCornerShape(8.dp))
                            .padding(horizontal = 16.dp, vertical = 20.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = "Hi，你当前还未绑定硬件设备",
                            color = Color(0xFF737373),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.W400
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "绑定硬件设备，开启网络加速行程",
                            color = Color(0xFF333333),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.W500
                        )

                        val hasCameraPermission = remember { mutableStateOf(false) }

                        // On grant, the camera callback sets the flag and goes straight to
                        // ScanPage, so a grant from the automatic request below also navigates. On
                        // denial a toast asks the user to grant it in settings.
                        val cameraPermissionState =
                            rememberPermissionState(android.Manifest.permission.CAMERA) {
                                if (it) {
                                    hasCameraPermission.value = true
                                    controller.navigate("ScanPage") {
                                        launchSingleTop = true
                                    }
                                } else
                                    "请手动前往设置授予相机权限".toast()
                            }

                        // Keyed on null, so it runs once per entry. An already granted permission
                        // only sets the flag; otherwise the system request is shown at once,
                        // before any tap.
                        LaunchedEffect(key1 = null) {
                            if (cameraPermissionState.status.isGranted) {
                                hasCameraPermission.value = true
                            } else {
                                cameraPermissionState.launchPermissionRequest()
                            }
                        }

                        // The box card is shown only while showJinIcon is set.
                        if (MainActivity.showJinIcon.value) {
                            val interaction = remember { MutableInteractionSource() }
                            Row(
                                modifier = Modifier
                                    .padding(top = 16.dp)
                                    .fillMaxWidth()
                                    .background(
                                        Color(0xFFE8F0F9),
                                        RoundedCornerShape(8.dp)
                                    )
                                    .padding(start = 16.dp)
                                    .height(100.dp)
                                    .clickable(
                                        interactionSource = interaction,
                                        indication = null
                                    ) {
                                        // Tap order: a logged-out user opens LoginScreen; a
                                        // logged-in user with the permission opens ScanPage;
                                        // otherwise the camera request is launched, and its
                                        // callback navigates on grant.
                                        if (MainActivity.isLogin.value == false) {
                                            controller.navigate("LoginScreen") {
                                                launchSingleTop = true
                                            }
                                        } else if (hasCameraPermission.value) {
                                            controller.navigate("ScanPage") {
                                                launchSingleTop = true
                                            }
                                        } else {
                                            cameraPermissionState.launchPermissionRequest()
                                        }
                                    },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = "烬加速盒",
                                        color = Color(0xFF333333),
                                        fontWeight = FontWeight.W500,
                                        fontSize = 16.sp
                                    )
                                    Spacer(modifier = Modifier.height(3.dp))
                                    Text(
                                        text = "一键加速，网络更快更稳",
                                        color = Color(0xFF3E6086),
                                        fontSize = 12.sp,
                                    )
                                }
                                Image(
                                    painter = painterResource(id = R.mipmap.ic_router_box),
                                    contentDescription = "",
                                    modifier = Modifier
                                        .padding(end = 12.dp)
                                        .size(144.dp, 100.dp),
                                    contentScale = ContentScale.FillBounds
                                )
                            }
                        }

                        LaunchedEffect(key1 = null) {
                            if (cameraPermissionState.status.isGranted) {
                                hasCameraPermission.value = true
                            }
                        }


                        // Location launcher for the partner-router card. A grant leads to
                        // LoginScreen when logged out and to ConnectingPage otherwise. A denial is
                        // only logged, so the tap leaves the screen unchanged.
                        val request =
                            rememberLauncherForActivityResult(contract = ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
                                if (isGranted) {
                                    "定位权限已授予".logD()
                                    if (MainActivity.isLogin.value == false) {
                                        controller.navigate("LoginScreen") {
                                            launchSingleTop = true
                                        }
                                    } else {
                                        controller.navigate("ConnectingPage") {
                                            launchSingleTop = true
                                        }
                                    }

                                } else {
                                    "定位权限被拒绝".logD()
                                }
                            }

                        val interaction2 = remember { MutableInteractionSource() }
                        Row(
                            modifier = Modifier
                                .padding(top = 16.dp)
                                .fillMaxWidth()
                                .background(
                                    Color(0xFFE8F0F9),
                                    RoundedCornerShape(8.dp)
                                )
                                .padding(start = 16.dp)
                                .height(100.dp)
                                .clickable(
                                    interactionSource = interaction2,
                                    indication = null
                                ) {
                                    // Every tap launches the location request. When the permission
                                    // is already held, the contract reports true and the callback
                                    // navigates as above.
                                    request.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)

                                },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "合作路由器",
                                    color = Color(0xFF333333),
                                    fontWeight = FontWeight.W500,
                                    fontSize = 16.sp
                                )
                                Spacer(modifier = Modifier.height(3.dp))
                                Text(
                                    text = "接入合作设备，优化网络",
                                    color = Color(0xFF3E6086),
                                    fontSize = 12.sp,
                                )
                            }
                            Image(
                                painter = painterResource(id = R.mipmap.ic_router_box2),
                                contentDescription = "",
                                modifier = Modifier
                                    .padding(end = 12.dp)
                                    .size(144.dp, 100.dp),
                                contentScale = ContentScale.FillBounds
                            )
                        }

                    }

                    // weight(1f) pushes the buy button and the slogan to the bottom of the column.
                    Spacer(modifier = Modifier.weight(1f))

                    // The buy button is shown only with showJinIcon and opens the store page in an
                    // external web view.
                    if (MainActivity.showJinIcon.value) {
                        val interactionSource = remember { MutableInteractionSource() }
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .padding(bottom = 12.dp)
                                .size(124.dp, 44.dp)
                                .background(
                                    startBtnBg, CircleShape
                                )
                                .clickable(
                                    interactionSource = interactionSource,
                                    indication = null
                                ) {
                                    goOutWebView("https://www.vendor.example/")
                                }, contentAlignment = Alignment.Center
                        ) {

                            Text(
                                text = "购买设备",
                                color = Color.White,
                                fontWeight = FontWeight.Normal,
                                fontSize = 16.sp,
                            )
                        }
                    }
                    // navigationBarsPadding keeps the slogan above the system navigation bar, with
                    // 36 dp more beneath it.
                    Text(
                        text = "告别游戏卡顿，一键加速烬情畅玩",
                        modifier = Modifier
                            .navigationBarsPadding()
                            .padding(bottom = 36.dp)
                            .align(Alignment.CenterHorizontally),
                        color = Color(0xFF737373),
                        fontWeight = FontWeight.W400,
                        fontSize = 12.sp
                    )
                }

            }

        }
    })

}


/**
 * 选服 bs
 */
@Composable
fun ChooseServerBsView(
    servers: List<GameData.Server>?,
    serverId: Int,
    gameId: Int,
    mac: String,
    bs: ModalBottomSheetState
) {

    // navigationBarsPadding and wrapContentHeight let the sheet grow to its content while staying
    // clear of the navigation bar.
    Box(
        modifier = Modifier
            .navigationBarsPadding()
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(horizontal = 16.dp, vertical = 24.dp),
        contentAlignment = Alignment.TopStart
    ) {

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            //选服 text
            Text(
                text = "选择区服",
                modifier = Modifier,
                style = TextStyle(
                    color = Color.Black,
                    fontSize = 12.sp
                )
            )
            //区服
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier
                    .padding(top = 16.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A null server list leaves the grid empty. Otherwise three fixed columns are
                // used, so 7 servers fill rows of 3, 3 and 1. Cells are keyed by server id, and
                // Compose requires these keys to be unique within the grid.
                servers?.let {
                    itemsIndexed(
                        items = servers,
                        key = { _: Int, item: GameData.Server ->
                            item.id
                        },
                        itemContent = {
                                index: Int, item: GameData.Server ->
                            ChooseServerBsViewItemContent(servers, serverId, gameId, mac,bs)
                            .invoke(this, index)
                        })
                }
            }
            // Leaves 60 dp of space under the grid at the bottom of the sheet.
            Spacer(modifier = Modifier.height(60.dp))
        }
    }

}
