package com.quatator.route.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.CenterHorizontally
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import com.quatator.route.R
import com.quatator.route.UserViewModel
import com.quatator.route.LocalNavController
import com.quatator.route.ui.theme.startBtnBg
import com.quatator.route.ui.theme.titleBlack
import com.quatator.route.util.TestSpeedUtil
import kotlinx.coroutines.launch

//网络加速详情

/**
 * 加速中
 *
 */
@Composable
fun nsAccDetail(
    nsPage: MutableState<Int>,
    bs: ModalBottomSheetState
) {
    val scope = rememberCoroutineScope()
    // checkNotNull throws IllegalStateException when no ViewModelStoreOwner is provided. The model
    // is scoped to that owner, so other screens under the same owner get the same UserViewModel
    // and its productList.
    val model = viewModel<UserViewModel>(checkNotNull(LocalViewModelStoreOwner.current) { "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner" })

    val pList = model.productList.collectAsState().value
    // With key1 = true the effect runs once each time this composable enters composition. It
    // checks the pList captured in that first composition, so the list is fetched only if it was
    // empty then. Later changes to the list do not fetch it again.
    LaunchedEffect(key1 = true, block = {
        if (pList.isEmpty()) {
            //去获取下商品列表
            model.getChargeProduct()
        }
    })
    Column(Modifier.padding(horizontal = 16.dp)) {
        // All content below depends on a chosen game. With chooseNsGame null the column stays
        // empty and there is no stop button.
        if (chooseNsGame.value != null) {
            Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = chooseNsGame.value?.game_icon,
                    contentDescription = null,
                    modifier = Modifier
                        .size(60.dp, 80.dp)
                        .clip(RoundedCornerShape(2.dp)),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(8.dp))
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        text = chooseNsGame.value?.game_name ?: "",
                        color = titleBlack,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.W600,
                        textAlign = TextAlign.Center
                    )

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The icon and the label below both compare selectedOption with "热点".
                        // Any other value, including an empty one, shows the Wifi variant.
                        Image(
                            painter = painterResource(if (selectedOption == "热点") R.mipmap.ic_redian else R.mipmap.ic_wifi),
                            contentDescription = "",
                            modifier = Modifier.size(10.dp)
                        )
                        Text(
                            text = if (selectedOption == "热点") "热点加速中" else "Wifi加速中",
                            modifier = Modifier.padding(start = 4.dp),
                            color = Color(
                                0xFF2777FE
                            ),
                            fontSize = 12.sp
                        )
                    }
                    Row(
                        modifier = Modifier
                            .background(Color.White, RoundedCornerShape(4.dp))
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                            .clickable {
                                // bs.show() is a suspend call, so it needs the scope remembered
                                // with this composable rather than the click handler itself.
                                scope.launch {
                                    bs.show()
                                }
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = chooseServer.value?.zh_name ?: "",
                            modifier = Modifier.padding(end = 4.5.dp),
                            color = Color(
                                0xFF333333
                            ),
                            fontSize = 14.sp
                        )
                        Image(
                            painter = painterResource(id = R.mipmap.ic_arrow_down),
                            contentDescription = "",
                            modifier = Modifier.size(7.dp)
                        )
                    }
                }
                Image(
                    painter = painterResource(id = R.mipmap.ic_arrow_right),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(start = 20.dp)
                        .align(
                            Alignment.Top
                        )
                        .size(18.dp)
                )
            }

            val controller = LocalNavController.current
            Column(
                modifier = Modifier
                    .background(Color.White, shape = RoundedCornerShape(8.dp))
                    .padding(16.dp)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Color(0xFFF7F9FD), shape = RoundedCornerShape(8.dp)
                        )
                        .padding(vertical = 19.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = CenterHorizontally) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Image(
                                painter = painterResource(id = R.mipmap.ic_start_phone),
                                contentDescription = "",
                                modifier = Modifier.size(52.dp),
                                contentScale = ContentScale.Crop
                            )
                            // The arrows run between the two 52dp icons.
                            FlowingQueueArrowsAnimation()
                            Image(
                                painter = painterResource(id = R.mipmap.ic_end_server),
                                contentDescription = "",
                                modifier = Modifier.size(52.dp),
                                contentScale = ContentScale.Crop
                            )
                        }
                        Row(
                            modifier = Modifier.padding(top = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .background(Color.White, CircleShape)
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "手机",
                                    color = Color(0xFF2777FE),
                                    fontSize = 12.sp
                                )
                            }
                            Spacer(modifier = Modifier.width(134.dp))
                            Box(
                                modifier = Modifier
                                    .background(Color.White, CircleShape)
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "服务器",
                                    color = Color(0xFF2777FE),
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                }
                Spacer(modifier = Modifier.height(28.dp))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = CenterHorizontally
                    ) {
                        Text(
                            text = buildAnnotatedString {
                                withStyle(style = SpanStyle(fontSize = 40.sp)) {
                                    // The text and the colour below both use the same toInt()
                                    // result, so the 200 threshold is checked against the number
                                    // shown: 199 is green, 200 and above red.
                                    append(TestSpeedUtil.pingStr.value.second.toInt().toString())
                                }
                                append("ms")
                            },
                            modifier = Modifier.padding(bottom = 10.dp),
                            color = if (TestSpeedUtil.pingStr.value.second.toInt() < 200) Color(
                                0xFF52C478
                            ) else Color(0xFFEA0000),
                            fontSize = 16.sp,
                        )
                        Text(
                            text = "加速后延迟",
                            color = Color(0xFF737373),
                            fontSize = 12.sp,
                        )
                    }
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = CenterHorizontally
                    ) {
                        Text(
                            text = buildAnnotatedString {
                                withStyle(style = SpanStyle(fontSize = 40.sp)) {
                                    append("0")
                                }
                                append("%")
                            },
                            modifier = Modifier.padding(bottom = 10.dp),
                            color = Color(0xFF52C478),
                            fontSize = 16.sp,
                        )
                        Text(
                            text = "丢包率",
                            color = Color(0xFF737373),
                            fontSize = 12.sp,
                        )
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                SpeedChart()
            }
            // The weight spacer pushes the stop button and the config link to the bottom. It only
            // does this when the parent gives this column a bounded height.
            Spacer(modifier = Modifier.weight(1f))
            // The source is remembered so it survives recomposition. With indication = null the
            // stop button shows no ripple.
            val mutableInteractionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .padding(bottom = 16.dp)
                    .height(44.dp)
                    .fillMaxWidth()
                    .border(1.dp, startBtnBg, RoundedCornerShape(8.dp))
                    .clickable(interactionSource = mutableInteractionSource, indication = null) {
                        stopNsAcc(nsPage)
                    },
                contentAlignment = Alignment.Center
            ) {
                androidx.compose.material3.Text(
                    text = "停止加速",
                    color = Color(0xFF2777FE),
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp
                )
            }
            Text(
                text = "查看配置信息",
                modifier = Modifier
                    .padding(bottom = 40.dp)
                    .align(alignment = Alignment.CenterHorizontally)
                    .clickable {
                        // The caller owns nsPage, and writing 2 here is what switches the page. No
                        // navigation call is made.
                        nsPage.value = 2
                    },
                color = Color(0xFF333333),
                fontSize = 14.sp
            )
        }
    }
}
