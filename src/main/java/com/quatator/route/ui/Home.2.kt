package com.quatator.route.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.NetworkUtils
import com.quatator.route.LocalNavController
import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.accListData
import com.quatator.route.chooseRouterIndex
import com.quatator.route.mode.ClientData
import com.quatator.route.mode.RouterInfo
import com.quatator.route.ui.theme.StartBtnBg
import com.quatator.route.ui.theme.WhiteBtnBg
import com.quatator.route.util.isBusiness
import com.quatator.route.util.parseAccINetInfoData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * File-level state shared by every ClientItem and kept for the life of the process. The
 * local-device badge compares against this router's MAC.
 */
private val connectionRouterInfo: MutableState<RouterInfo?> = mutableStateOf(null)
/**
 * Games picked per device. ClientItem matches entries by MAC, so only the first entry for a MAC is
 * used.
 */
private var chooseGameClientList: SnapshotStateList<ChooseGameListData> = mutableStateListOf()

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
    val chooseGame = chooseGameClientList.firstOrNull { it.mac == item.mac }
    // Acceleration record for this device, matched by MAC. When it is null, the device is treated
    // as not accelerating.
    val accState = accListData.value.firstOrNull { it.client.mac == item.mac }
    // Keyed on accState so the average is re-parsed only when the record changes. A null result
    // hides the delay icon and text.
    val avgDelay by remember(accState) {
        derivedStateOf {
            accState?.result?.msg.parseAccINetInfoData()?.avg
        }
    }
    var shouldAnimate by remember { mutableStateOf(true) }
    val scrollState = rememberScrollState()
    // 名称过长时来回滚动显示
    LaunchedEffect(shouldAnimate) {
        // Scrolls to the end at constant speed over 4 s, holds 2 s, jumps back, then holds 2 s.
        // When the name fits, maxValue is 0 and nothing visibly moves.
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
        // Flipping the key restarts this LaunchedEffect, which is what makes the scroll loop
        // repeat.
        shouldAnimate = !shouldAnimate
    }

    // Re-runs whenever the record or the picked game changes. It fetches game detail only when a
    // record exists but no game is picked for this MAC yet.
    LaunchedEffect(accState, chooseGame) {
        if (accState != null && chooseGame == null) {
            viewModel.getGameDetail(item.os, accState.game_id.toInt(), item.mac)
        }
    }
    val coroutineScope = rememberCoroutineScope()
    val navController = LocalNavController.current
    // Maps the record to a button label: code 0 gives "停止", code 1 gives "加速中", and any other
    // code, a null result or no record gives "加速". Click handlers compare against these exact
    // strings.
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
    val isLoadingAcc = remember {
        mutableStateOf(false)
    }
    // Keyed on both inputs so the label follows either. While the loading flag is set it overrides
    // the real status with "加速中".
    val isLoadingAccUI by remember(clientStatus, isLoadingAcc.value) {
        derivedStateOf {
            if (isLoadingAcc.value) {
                "加速中"
            } else {
                clientStatus
            }
        }
    }
    // Clears the loading flag after 5 s if nothing else has. Because the effect is keyed on the
    // flag, clearing it earlier cancels this wait.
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
        // The OS is lowercased before matching, and any value not listed falls through to the
        // unknown icon.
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
                    // Marks this phone itself. The item IP must equal the phone's Wi-Fi IP, and
                    // the selected router's MAC must equal the connected router's MAC in uppercase
                    // with dashes, e.g. "a1:b2" becomes "A1-B2".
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
                    Image(
                        painterResource(id = R.mipmap.ic_link), "",
                        Modifier
                            .padding(end = 4.dp)
                            .size(14.dp), contentScale = ContentScale.Fit
                    )
                }
                // Hostnames containing "unknown" are replaced by the OS name. This text scrolls
                // using the state driven by the loop above.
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
                            // Game choice is blocked while the status is "加速中". The route carries
                            // MAC then OS as path segments.
                            if (clientStatus == "加速" || clientStatus == "停止") {
                                navController.navigate(RouteKey.KEY_CHOOSE_GAME + "/${item.mac}/${item.os}")
                            }
                        }
                        .background(Color(0xFFEDF7FA), RoundedCornerShape(4.dp))
                        .padding(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = if (chooseGame != null) {
                            // Shows an empty label when the picked entry has no game attached.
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

        // Only online devices get the accelerate button; offline ones show the red offline label
        // instead.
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
                            // Without a picked game, shows a toast and opens the bottom sheet with
                            // type 1 instead of accelerating.
                            if (chooseGame == null) {
                                openToast("请选择游戏")
                                bsType.value = 1
                                coroutineScope.launch { bs.show() }
                                return@clickable
                            }
                            // Set before the call so the label switches to "加速中" at once. The
                            // second argument is true only when this device has no record yet.
                            isLoadingAcc.value = true
                            viewModel.accelerate(chooseGame, accState == null)
                        }
                    }
                    .background(
                        if (isLoadingAccUI != "加速") {
                            // Any label other than "加速" ("停止" or "加速中") gets the white background
                            // with a blue border and blue text.
                            WhiteBtnBg
                        } else {
                            StartBtnBg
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
