package com.quatator.route.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.quatator.route.MainActivity
import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.accListData
import com.quatator.route.allReady
import com.quatator.route.chooseRouterIndex
import com.quatator.route.heartBeatResult
import com.quatator.route.mode.RouterInfo
import com.quatator.route.ui.theme.BtnBlue
import com.quatator.route.ui.theme.StartBtnBg
import com.quatator.route.ui.theme.TitleBlack
import com.quatator.route.ui.theme.TitleBlack2
import com.quatator.route.ui.theme.TitleGray
import com.quatator.route.util.BasicBottomSheetContentPageView
import com.quatator.route.util.JumpTo
import com.quatator.route.util.goOutWebView
import com.quatator.route.util.isBusiness
import com.quatator.route.util.isRouterHaveNewVersion
import com.quatator.route.util.isVip
import com.quatator.route.util.logD
import com.quatator.route.util.routerIcon
import com.quatator.route.util.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * This holds the info of the currently connected router and survives recomposition because it
 * lives at file level. It is null until set, and while null no router is shown as connected.
 */
private val connectionRouterInfo: MutableState<RouterInfo?> = mutableStateOf(null)

/**
 * These top-level states are shared beyond this page. Writers outside this page change what the
 * picker sheet shows.
 */
var chooseGameClientList: SnapshotStateList<ChooseGameListData> = mutableStateListOf()

var chooseServerGame: MutableState<ChooseGameListData?> = mutableStateOf(null)

var chooseServerGameSelectedServer: MutableState<Int> = mutableStateOf(0)

var startAccClick: () -> Unit = {}

var startAccBtnState: MutableState<Boolean> = mutableStateOf(false)

/**
 * The opt-ins cover stickyHeader, the accompanist permission state and the material bottom-sheet
 * types used by this page.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalFoundationApi::class, ExperimentalPermissionsApi::class)
@Composable
private fun MainPage(model: MainViewModel, controller: NavHostController, scope: CoroutineScope) {
    // This selects what the bottom sheet shows: 1 is the server picker for chooseServerGame, 2 is
    // the unknown-device list. Any other value leaves the sheet empty. Each click handler sets it
    // before calling show(), so the sheet opens with the right content.
    val device = remember { mutableStateOf(1) }
    val coroutineScope = rememberCoroutineScope()

    // Clients whose os is "unknown" or empty are gathered here for the unknown-devices sheet and
    // its count. The list is rebuilt from clientList on every recomposition.
    val unKnownList = model.clientList.value.filter { it.os == "unknown" || it.os.isEmpty() }


    // The sheet and the screen share one modalBottomSheetState, so screen handlers can open the
    // sheet by calling show().
    BasicBottomSheetContentPageView(sheetContent = { modalBottomSheetState->
        when (device.value) {
            1 -> {
                // The picker renders only when chooseServerGame and its game are both non-null;
                // otherwise sheet case 1 is blank. The selected server index comes from the shared
                // chooseServerGameSelectedServer state.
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
            2 -> unKnownListBsView(unKnownList)
        }

    }, screenContent = { modalBottomSheetState ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // allReady picks between the bound-device page and the onboarding page with its
                // bind options.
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
                                        color = TitleBlack,
                                        fontWeight = FontWeight.W500,
                                        fontSize = 14.sp,
                                    )

                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // The labels are rebuilt on every recomposition and joined
                                        // with " | ". With both present the text reads "连接中 |
                                        // 加速中". The acceleration label depends only on accListData
                                        // being non-empty, not on which router this is.
                                        val state = mutableListOf<String>()
                                        // The connected MAC is upper-cased and its colons become
                                        // dashes before comparing, so "aa:bb:cc:dd:ee:ff" matches
                                        // a route_mac of "AA-BB-CC-DD-EE-FF". If no connection
                                        // info is held, the right side is null and the connected
                                        // label is never added.
                                        if (data.route_mac == connectionRouterInfo.value?.mac?.uppercase()?.replace(":", "-")) {
                                            state.add("连接中")
                                        }
                                        if (accListData.value.isNotEmpty()) {
                                            state.add("加速中")
                                        }
                                        // The wifi icon is tied to the connected label only, not
                                        // to the acceleration label.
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


                                    // The upgrade hint is hidden while the router is offline, even
                                    // when isRouterHaveNewVersion reports a newer firmware.
                                    if (isRouterHaveNewVersion(data) && data.status!= "offline") {
                                        // This remember sits inside a conditional, so the
                                        // interaction source is dropped and recreated whenever the
                                        // upgrade condition flips.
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
                                            color = TitleBlack,
                                            fontSize = 12.sp,
                                            modifier = Modifier
                                                .padding(top = 2.dp)
                                                .clickable(
                                                    interactionSource = interactionSource,
                                                    indication = null
                                                ) {
                                                    // chooseRouter is assigned before navigating, so
                                                    // HardSettingPage opens with this router selected.
                                                    chooseRouter.value = data
                                                    controller.navigate("HardSettingPage") {
                                                        // launchSingleTop stops repeated taps from stacking
                                                        // copies of the same destination.
                                                        launchSingleTop = true
                                                    }
                                                })
                                    }


                                }
                            }

                            // The weighted spacer pushes the action column to the row's end.
                            Spacer(modifier = Modifier.weight(1f))


                            // Height 98.dp matches the router card so the two line up side by
                            // side.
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
                            itemsIndexed(list) { _, data ->
                                Column(
                                    modifier = Modifier
                                        .wrapContentHeight()
                                        .width(160.dp)
                                        .background(
                                            color = Color.White,
                                            shape = RoundedCornerShape(8.dp)
                                        )
                                        .padding(vertical = 15.dp, horizontal = 8.dp)
                                        .clickable {
                                            model.run {
                                                // Any pending delayed client fetch is cancelled
                                                // first, so a quick series of taps leaves only the
                                                // latest router's fetch to run. The new fetch starts
                                                // after 500 ms on the IO dispatcher. It is launched
                                                // on its own CoroutineScope, not the composition's,
                                                // so it still runs after this page leaves
                                                // composition.
                                                if (getAllClientDataDelayedJob?.isActive == true) getAllClientDataDelayedJob?.cancel()
                                                CoroutineScope(Dispatchers.IO).launch {
                                                    delay(500)
                                                    getClientList(data)
                                                }
                                            }
                                            // Navigation happens right away, without waiting for
                                            // the delayed getClientList to finish.
                                            controller.navigate("RouterChoosePage")
                                        },
                                    verticalArrangement = Arrangement.Center,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Image(
                                        painter = painterResource(id = routerIcon(data)),
                                        contentDescription = "",
                                        modifier = Modifier.size(70.dp)
                                    )
                                    Spacer(modifier = Modifier.height(4.dp))
                                    // The delimiters are passed as regex patterns, which is why
                                    // the parentheses are escaped.
                                    Text(
                                        text = BaseUtils.getSubStringBetweenPatterns(
                                            data.route_name,
                                            """\(""",
                                            """\)"""
                                        ),
                                        color = TitleBlack,
                                        fontSize = 14.sp
                                    )
                                    // Any status other than "online", including unknown values,
                                    // shows as disabled.
                                    Text(
                                        text = if (data.status == "online") {
                                            "状态：启用"
                                        } else {
                                            "状态：停用"
                                        },
                                        color = TitleGray,
                                        fontSize = 11.sp,
                                        modifier = Modifier.padding(
                                            top = 2.dp, bottom = 4.dp
                                        )
                                    )
                                    Button(
                                        modifier = Modifier
                                            .clip(
                                                RoundedCornerShape(4.dp)
                                            )
                                            .background(
                                                Color.White,
                                                RoundedCornerShape(4.dp)
                                            ),
                                        shape = RoundedCornerShape(4.dp),
                                        border = BorderStroke(1.dp, color = BtnBlue),
                                        colors = ButtonDefaults.buttonColors(
                                            backgroundColor = BtnBlue
                                        ),
                                        onClick = {
                                            model.run {
                                                // Same cancel-then-delay pattern as tapping the
                                                // card. The delayed fetch for this router is
                                                // scheduled before the settings page opens.
                                                if (getAllClientDataDelayedJob?.isActive == true) getAllClientDataDelayedJob?.cancel()
                                                CoroutineScope(Dispatchers.IO).launch {
                                                    delay(500)
                                                    getClientList(data)
                                                }
                                            }
                                            controller.navigate("HardSettingPage")
                                        },
                                        elevation = null,
                                        contentPadding = PaddingValues(
                                            horizontal = 15.dp, vertical = 3.dp
                                        )
                                    ) {
                                        Text("设置", color = Color.White, fontSize = 11.sp)
                                    }
                                }
                            }

                            // This trailing item keeps the settings and add buttons after the last
                            // router in the row.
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
                        // The banner background switches with isVip.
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
                            // While free time is shown, it replaces the membership text and the
                            // renew or open button completely.
                            if (MainActivity.showFreeTimeText.value){
                                Text(
                                    text = "加速免费，畅享游戏",
                                    color = Color(0xFFFFE8B7),
                                    fontSize = 16.sp,
                                    lineHeight = 19.sp,
                                )
                                // The free-time label is added only when its text is non-empty.
                                // The weighted spacer pushes it to the row's end.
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
                                    // If heartBeatResult is null, the string template prints the
                                    // word null before the expiry suffix.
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
                                            // Business accounts go to a separate charge page.
                                            JumpTo(if(isBusiness.value) "BusinessChargePage" else "ChargePage")
                                        },
                                    contentScale = ContentScale.FillBounds
                                )
                            }

                        }

                    }


                    // weight(1f) gives the list all the height left under the banner.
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
                        // stickyHeader needs the ExperimentalFoundationApi opt-in. The white
                        // background hides rows scrolling underneath it.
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
                                    // Inside this header, the local device is a count. It shadows
                                    // the sheet selector of the same name, so the selector cannot
                                    // be set from within this block. The first count is online
                                    // clients with a non-empty os, the second is all clients with
                                    // a non-empty os. For example, 3 online out of 5 shows
                                    // "(3/5)".
                                    val deviceAll = model.clientList.value.filter { it.online && it.os.isNotEmpty() }.size
                                    val device = model.clientList.value.filter { it.os.isNotEmpty() }.size
                                    Text(
                                        text = "($deviceAll/$device)",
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
                                        // The red dot shows when at least one client has binding
                                        // equal to false. Other values of binding do not trigger
                                        // it.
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

                        // This checks the unfiltered list. If every client has an empty os, no
                        // rows are drawn, yet the empty-state image below is skipped as well.
                        if (model.clientList.value.isNotEmpty()) {
                            // Rows are limited to clients with a non-empty os. An os of "unknown"
                            // is not empty, so such clients get a row here and are also counted in
                            // unKnownList.
                            val clientList = model.clientList.value.filter { it.os.isNotEmpty() }
                            itemsIndexed(clientList) { _, data ->
                                val itemScope = rememberCoroutineScope()
                                Row(
                                    modifier = Modifier
                                        .background(
                                            color = Color.White,
                                        )
                                        .padding(vertical = 15.dp, horizontal = 2.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Spacer(modifier = Modifier.width(6.dp))
                                    // The match is case-sensitive. "Game" and "px6" share the
                                    // console icon, and any unlisted os, including "unknown",
                                    // falls back to the PC icon.
                                    Image(
                                        painter = painterResource(
                                            id = when (data.os) {
                                                "windows" -> R.mipmap.ic_pc
                                                "ios" -> R.mipmap.ic_ios
                                                "android" -> R.mipmap.ic_android
                                                "mac" -> R.mipmap.ic_mac
                                                "Game" -> R.mipmap.ic_ps5
                                                "px6" -> R.mipmap.ic_ps5
                                                else -> R.mipmap.ic_pc
                                            }
                                        ), contentDescription = "", modifier = Modifier.size(20.dp)
                                    )
                                    Spacer(modifier = Modifier.width(12.dp))
                                    // isChina() picks between the client's nickname and its os
                                    // string.
                                    Text(
                                        text = if (isChina()) data.nickname else data.os,
                                        color = TitleBlack,
                                        fontSize = 14.sp,
                                        maxLines = 1,
                                    )
                                    Spacer(modifier = Modifier.weight(1f))

                                    // The status text and dot follow the status string alone. The
                                    // accelerate button below also needs the online flag, so a row
                                    // can show online with no button.
                                    if (data.status == "online") {
                                        Text(
                                            "在线",
                                            color = TitleBlack2,
                                            fontSize = 10.sp,
                                            lineHeight = 13.sp
                                        )
                                        Spacer(modifier = Modifier.width(4.dp))
                                        Spacer(
                                            modifier = Modifier
                                                .size(12.dp)
                                                .background(Color.Green, CircleShape)
                                        )
                                    } else {
                                        Text(
                                            "离线",
                                            color = TitleGray,
                                            fontSize = 10.sp,
                                            lineHeight = 13.sp
                                        )
                                        Spacer(modifier = Modifier.width(4.dp))
                                        Spacer(
                                            modifier = Modifier
                                                .size(12.dp)
                                                .background(Color.Gray, CircleShape)
                                        )
                                    }
                                    Spacer(modifier = Modifier.width(14.dp))

                                    // The button appears only when the online flag is true and
                                    // status is "online".
                                    if (data.online && data.status == "online") {
                                        // Opens the server picker sheet
                                        Box(
                                            modifier = Modifier
                                                .defaultMinSize(82.dp, 30.dp)
                                                .background(Color(0xFF2777FE), CircleShape)
                                                .clickable {
                                                    // device is switched to 1 before the sheet opens, so
                                                    // the picker is what appears. chooseServerGame is
                                                    // not changed here; the sheet renders whatever entry
                                                    // it already holds, or nothing while it is null.
                                                    itemScope.launch {
                                                        device.value = 1
                                                        modalBottomSheetState.show()
                                                    }
                                                },
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                                text = "一键加速",
                                                color = Color.White,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.W400,
                                                lineHeight = 16.sp
                                            )
                                        }
                                    }
                                }
                            }



                            item {
                                // The unknown-device link appears only when unKnownList has
                                // entries, and its count matches the sheet's list.
                                if (unKnownList.isNotEmpty()) {
                                    Spacer(modifier = Modifier.height(20.dp))
                                    //展示未知设备
                                    Text(
                                        text = "未知设备 (${unKnownList.size})",
                                        modifier = Modifier.clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null
                                        ) {
                                            // device is set to 2 before show(), so the sheet opens
                                            // on the unknown-device list rather than the server
                                            // picker.
                                            coroutineScope.launch {
                                                device.value = 2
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
                                val text = buildAnnotatedString {
                                    // chooseRouterIndex may point past the end of routerList, for
                                    // example index 2 with two routers. The catch turns that
                                    // out-of-range read into the plain no-devices text instead of
                                    // a crash.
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
                                // The tap opens the disconnect help page whichever of the two
                                // texts is shown.
                                Text(text = text,
                                     color = Color(0xFF737373),
                                     fontSize = 14.sp,
                                     modifier = Modifier.clickable(interactionSource = interactionSource, indication = null
                                    ) {
                                        goWebView(url = "https://www.vendor.example/html/disconnect-agreement.html")
                                    })
                                // The reinstall button needs a non-empty router list, the router
                                // at chooseRouterIndex reported as "offline", and is_jin() false
                                // for it. Online routers and is_jin routers never get the button
                                // here.
                                if (!model.routerList.value.isNullOrEmpty() && model.routerList.value[chooseRouterIndex].status ==  "offline"&& !model.routerList.value[chooseRouterIndex].is_jin()) {
                                    Spacer(modifier = Modifier.height(20.dp))
                                    val interactionSource = remember { MutableInteractionSource() }
                                    Box(
                                        modifier = Modifier
                                            .size(124.dp, 44.dp)
                                            .background(
                                                StartBtnBg, CircleShape
                                            )
                                            .clickable(
                                                interactionSource = interactionSource,
                                                indication = null
                                            ) {
                                                // justInstall and installPluginRouterName are set
                                                // before JumpTo, so the install page can read them
                                                // when it opens.
                                                justInstall = true
                                                installPluginRouterName.value =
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

                        item { Bottom() }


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

                        // This mirrors whether the camera is allowed. It is set by the permission
                        // callback and by the launch effects, and read by the box card's tap
                        // handler.
                        val hasCameraPermission = remember { mutableStateOf(false) }

                        val cameraPermissionState =
                            rememberPermissionState(android.Manifest.permission.CAMERA) {
                                // This callback serves both the automatic request and the tap on
                                // the box card. A grant always navigates to ScanPage; a refusal
                                // only shows a toast.
                                if (it) {
                                    hasCameraPermission.value = true
                                    controller.navigate("ScanPage") {
                                        launchSingleTop = true
                                    }
                                } else
                                    "请手动前往设置授予相机权限".toast()
                            }

                        // With key1 = null this runs once each time this block enters composition.
                        // If the camera permission is missing it asks at once, and granting it
                        // then jumps straight to ScanPage through the callback above.
                        LaunchedEffect(key1 = null) {
                            if (cameraPermissionState.status.isGranted) {
                                hasCameraPermission.value = true
                            } else {
                                cameraPermissionState.launchPermissionRequest()
                            }
                        }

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
                                        // Login is checked before the camera, so a logged-out user
                                        // goes to LoginScreen even when the camera is allowed.
                                        // Only a logged-in user without permission triggers a new
                                        // request.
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

                        // This only syncs the flag with the current grant and never asks. It runs
                        // once when this block enters composition.
                        LaunchedEffect(key1 = null) {
                            if (cameraPermissionState.status.isGranted) {
                                hasCameraPermission.value = true
                            }
                        }


                        // The partner-router flow needs fine location before it moves on. On a
                        // grant, login decides between LoginScreen and ConnectingPage; a denial
                        // only logs and stays on this page.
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
                                    // A new request is launched on every tap. When the permission
                                    // is already held, the RequestPermission contract reports a
                                    // grant without showing a dialog, so the tap goes straight
                                    // into the navigation above.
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

                    // The weighted spacer pushes the purchase button and slogan to the bottom of
                    // the column.
                    Spacer(modifier = Modifier.weight(1f))

                    if (MainActivity.showJinIcon.value) {
                        val interactionSource = remember { MutableInteractionSource() }
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterHorizontally)
                                .padding(bottom = 12.dp)
                                .size(124.dp, 44.dp)
                                .background(
                                    StartBtnBg, CircleShape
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
                    // navigationBarsPadding keeps the slogan above the system navigation bar.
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
