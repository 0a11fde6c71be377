package com.quatator.route.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.quatator.route.MainActivity
import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.mode.AccListData
import com.quatator.route.mode.ClientData
import com.quatator.route.mode.RouterListData
import com.quatator.route.ui.theme.titleBlack
import com.quatator.route.util.isRouterHaveNewVersion
import com.quatator.route.util.isRouterNeedForceUpdate
import com.quatator.route.util.isVip
import com.quatator.route.util.JumpTo
import com.quatator.route.util.startHelperPage
import com.quatator.route.util.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Shared state for the home screen's acceleration flow.
private lateinit var chooseServerGame: MutableState<ChooseGameListData>

private lateinit var chooseServerGameSelectedServer: MutableState<Int>

/**
 * Assigned only by a start tap in onAccBtnClick; reading it before the first tap throws
 * UninitializedPropertyAccessException.
 */
private lateinit var startAccClick: () -> Unit

private lateinit var startAccBtnState: MutableState<Boolean>

// Game selection is only allowed while no acceleration is running.
private fun onChooseGameClick(accText: String, navController: NavHostController, clientData: ClientData) {
    if (accText == "加速") {
        // launchSingleTop keeps repeated taps from stacking several ChooseGame entries.
        navController.navigate("ChooseGame/${clientData.os}/${clientData.mac}") {
            launchSingleTop = true
        }
    } else {
        toast("请先停止加速再切换游戏")
    }
}

@OptIn(ExperimentalMaterialApi::class)
private fun onAccBtnClick(
    accText: String,
    accBtnState: MutableState<Boolean>,
    gameData: ChooseGameListData?,
    accData: AccListData?,
    scope: CoroutineScope,
    showServerSheet: MutableState<Boolean>,
    sheetState: ModalBottomSheetState,
    viewModel: MainViewModel
) {
    // Order matters: login is checked before VIP, and both before the firmware check.
    if (!MainActivity.isLogin.value) {
        JumpTo("LoginScreen")
        return
    }
    if (!isVip.value) {
        showVipTipsDialog.value = true
        return
    }
    // Online routers that must be updated block acceleration until the firmware is upgraded.
    if (isRouterNeedForceUpdate(chooseRouter.value!! as RouterListData)
        && isRouterHaveNewVersion(chooseRouter.value!! as RouterListData)
        && (chooseRouter.value!! as RouterListData).status != "offline"
    ) {
        toast("请先升级固件版本")
        showUpdateGujianDialog.value = true
        return
    }
    if (accText == "加速") {
        // A start already in progress ignores repeated taps.
        if (accBtnState.value) {
            return
        }
        // Remembered so the server sheet can update this same button after the user picks a
        // server.
        startAccBtnState = accBtnState
        // The button is only marked busy when this callback runs, not on the tap itself.
        startAccClick = {
            accBtnState.value = true
        }
        if (gameData != null) {
            chooseServerGame.value = gameData
            // -1 means no server is preselected when there is no current acceleration data.
            chooseServerGameSelectedServer.value = accData?.area_id ?: -1
            // sheetState.show() suspends, so it runs in the scope; the flag is set first so the
            // sheet content is present when it opens.
            scope.launch {
                showServerSheet.value = true
                sheetState.show()
            }
        } else {
            toast("请选择要加速的游戏")
        }
    } else if (accText == "停止" && accData != null) {
        viewModel.remoteStopAcc(accData)
    }
}

@Composable
fun unKnownListBsView(unknowList:List<ClientData>){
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
            // With an empty list, only the title and the hint are shown.
            unknowList.forEachIndexed { index, clientData ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(id = R.mipmap.ic_unknow),
                        contentDescription = "",
                        modifier = Modifier
                            .padding(end = 12.dp)
                            .size(44.dp)
                    )
                    // Labels are 1-based, so the first device is shown as A1.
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
