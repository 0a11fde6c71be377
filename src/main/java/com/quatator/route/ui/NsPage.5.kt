package com.quatator.route.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.quatator.route.R
import com.quatator.route.ui.theme.StartBtnBg
import com.quatator.route.ui.theme.TitleBlack
import com.quatator.route.util.NetWorkUtils
import com.quatator.route.util.isWifiApOpen
import com.quatator.route.util.logD
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun AccelerationGameCard(nsPage: MutableState<Int>, bs: ModalBottomSheetState) {
    // 加载旋转用
    val rotation by rememberInfiniteTransition().animateFloat(
        0f, 360f,
        infiniteRepeatable(animation = tween(1000, easing = LinearEasing), RepeatMode.Restart)
    )

    val scope = rememberCoroutineScope()
    val routeIp = remember {
        mutableStateOf("")
    }
    // The key never changes, so one polling loop runs for as long as this card stays in
    // composition. Leaving composition cancels it at the delay below.
    LaunchedEffect(true) {
        while (true) {
            if (isWifiApOpen()) {
                val ip = try {
                    NetWorkUtils.getDhcpInfo().toString().split("gateway")[0].split("ipaddr")[1].trim()
                        .toString()
                } catch (e: Exception) {
                    NetWorkUtils.getLocalIp()
                }
                routeIp.value = ip
                logD(" routeIp.value : ${routeIp.value}")
            } else {
                val ip = try {
                    NetWorkUtils.getDhcpInfo().toString().split("gateway")[0].split("ipaddr")[1].trim()
                        .toString()
                } catch (e: Exception) {
                    NetWorkUtils.getLocalIp()
                }
                routeIp.value = ip
                // Only the non-hotspot branch clears the connected flag. While the hotspot is
                // open, isNsConnected keeps whatever value was last set.
                isNsConnected.value = false
            }

            // Polls every 4 seconds. The loop only ends through cancellation.
            delay(4000)
        }

    }
    Column  {
        //游戏名字
        val interactionSource = remember {
            MutableInteractionSource()
        }
        // A null indication means no ripple is drawn on tap.
        Row (Modifier
            .padding(start = 34.dp, top = 16.dp)
            .clickable(interactionSource = interactionSource, indication = null){
              // Opening page 3 is only allowed once a device is connected. Before that, taps do
              // nothing.
              if (isNsConnected.value){
                  nsPage.value = 3
              }

            } ,verticalAlignment = Alignment.CenterVertically){
            AsyncImage(model = chooseNsGame.value?.game_icon,
                contentDescription = null,
                modifier = Modifier
                    .size(60.dp, 80.dp),
                contentScale = ContentScale.Crop)
            Spacer(modifier = Modifier.width(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "${chooseNsGame.value?.game_name?:""}",
                    color = TitleBlack,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.W600,
                    textAlign = TextAlign.Center
                )
                Row(verticalAlignment = Alignment.CenterVertically){
                    // Each selectedOption == "热点" check picks the hotspot variant; any other
                    // value falls to the WiFi variant. The same test also drives the label, the
                    // steps, the address and the help page below.
                    Image(painter = painterResource(if (selectedOption == "热点") R.mipmap.ic_redian else R.mipmap.ic_wifi
                    ), contentDescription = "", modifier = Modifier.size(10.dp))
                    Text(
                        text = if (selectedOption == "热点") "热点加速中" else "Wifi加速中",
                        modifier = Modifier.padding(start = 4.dp),
                        color = Color(0xFF2777FE),
                        fontSize = 12.sp
                    )
                }
                //服务器
                Row(
                    modifier = Modifier
                        .background(Color.White, RoundedCornerShape(4.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .clickable {
                            // show() suspends while the sheet animates, so it runs in this
                            // composition's scope rather than in the click handler.
                            scope.launch {
                                bs.show()
                            }
                        },
                    verticalAlignment = Alignment.CenterVertically,

                    ) {
                    //名称
                    Text(
                        text = chooseServer.value?.zh_name ?: "",
                        modifier = Modifier.padding(end = 4.5.dp),
                        color = Color(0xFF333333),
                        fontSize = 14.sp
                    )
                    Image(
                        painter = painterResource(id = R.mipmap.ic_arrow_down), contentDescription = "",
                        modifier = Modifier.size(7.dp)
                    )
                }
            }
            Image(
                painter = painterResource(id = R.mipmap.ic_arrow_right),
                contentDescription = "",
                modifier = Modifier
                    .padding(start = 20.dp)
                    .align(alignment = Alignment.Top)
                    .size(18.dp)
            )
        }
        Spacer(modifier = Modifier.height(26.dp))
        //底部白色区域
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(8.dp))
                .padding(horizontal = 16.dp, vertical = 24.dp)
        ) {
            // Precedence is connected, then accelerating, then waiting. A connected device hides
            // the accelerating state.
            val mStr = if (isNsConnected.value) "连接成功" else if (isAccNSing.value) "正在加速中" else "等待设备连接中..."
            Row (verticalAlignment = Alignment.CenterVertically){
                Image(
                    painter = painterResource(id = if (isNsConnected.value) R.mipmap.ic_connectsuccess else R.mipmap.ic_cyc),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .size(48.dp)
                        .rotate(if (isNsConnected.value) 0f else rotation),
                    contentScale = ContentScale.Crop,
                )
                Column(){
                    Text(
                        text = mStr,
                        color = TitleBlack,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.W500,
                        textAlign = TextAlign.Start
                    )
                    Text(
                        text = if (isNsConnected.value) "已开始为您加速！" else "完成连接即可加速～",
                        modifier = Modifier.padding(top = 2.dp),
                        color = Color(0xFF737373),
                        fontSize = 14.sp
                    )
                }
            }
        }
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(8.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            Text(
                text = "请按以下步骤完成设备连接",
                color = TitleBlack,
                fontSize = 18.sp,
                fontWeight = FontWeight.W500,
                textAlign = TextAlign.Start
            )
            Spacer(modifier = Modifier.height(12.dp))

            // The instruction list is rebuilt on each recomposition, so switching the option swaps
            // the steps immediately.
            val list =
                if(selectedOption == "热点")  listOf(
                    "1、开启手机个人热点，设置手机热点",
                    "2、配置主机设备：将主机连接个人热点，并进入主机的网络设置进行参数设置。"
                )else  listOf(
                    "1、Switch与手机连接到同一个WiFi下",
                    "2、前往Switch设置页面>互联网>互联网设置>选择步骤1连接的WiFi>更改设置")

            list.forEach {
                Text(
                    text = it,
                    modifier = Modifier.padding(vertical = 4.dp),
                    color = Color(0xFF737373),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Start
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            //设置
            val list1 = listOf(
                Pair("代理服务器设置", "on"),
                Pair("服务器地址", if (selectedOption == "热点")  "6.6.6.6" else routeIp.value),
                Pair("端口", "8088"),
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF7F9FD), RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 6.dp)

            ) {
                list1.forEach {
                    Row( verticalAlignment = Alignment.CenterVertically){
                    Text(
                        text = it.first,
                        modifier = Modifier
                            .padding(end = 20.dp).width(100.dp),
                        color = Color(0xFF333333),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Start,
                        lineHeight = 26.sp
                    )
                    Text(
                        text = it.second,
                        color = Color(0xFF137CEE),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Start,
                        lineHeight = 17.sp)}
                }
            }

            Image(painter = painterResource(id = R.mipmap.ic_see_detail),
                contentDescription = "",
                modifier = Modifier
                    .padding(top = 12.dp)
                    .height(17.dp)
                    .clickable(interactionSource = remember {
                        MutableInteractionSource()
                    }, indication = null) {
                        // The help page follows the same hotspot or WiFi choice as the steps
                        // above.
                        goWebView(
                            url = if (selectedOption == "热点")
                                "https://portal.example/html/hotspot-agreement.html"
                            else "https://portal.example/html/wifi-agreement.html"
                        )
                    },
                contentScale = ContentScale.Crop
            )
        }
        //停止按钮
        Box(
            Modifier
                .padding(horizontal = 49.dp)
                .padding(top = 36.dp)
                .height(44.dp)
                .fillMaxWidth()
                .border(1.dp, StartBtnBg, RoundedCornerShape(8.dp))
                .clickable(interactionSource = remember {
                    MutableInteractionSource()
                }, indication = null) {
                    // The same stop handler runs whether or not a device is connected. Only the
                    // label switches between stop and cancel.
                    stopNsAcc(nsPage)
                }, contentAlignment = Alignment.Center
        ) {
            androidx.compose.material3.Text(
                text = if (isNsConnected.value) "停止加速" else "取消加速",
                color = Color(0xFF2777FE),
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                lineHeight = 16.sp
            )
        }

    }


}
