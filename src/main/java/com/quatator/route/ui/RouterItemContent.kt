/*
 * Renders one card of a lazy router list, showing the router at the given index in items with its
 * name, status labels, icon, upgrade hint and selection mark. On composition it reads the row's
 * item and starts a polling effect that writes the card's own speeding flag. Status labels come
 * from that flag and from comparing the row's MAC with the shared connectionRouterInfo. The
 * top-level chooseRouterIndex drives the border and check mark. Taps are handed to
 * MainPageSelectRouter, or to MainPageNavigateHardSetting from the upgrade hint.
 */
package com.quatator.route.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.chooseRouterIndex
import com.quatator.route.mode.RouterListData
import com.quatator.route.util.isRouterHaveNewVersion
import com.quatator.route.util.logD
import com.quatator.route.util.routerIcon
import com.quatator.route.ui.theme.titleBlack

/**
 * Implements the composable function type (LazyItemScope, Int) -> Unit, so an instance can stand
 * in wherever an item content lambda of that shape is expected; the Int is the row index into
 * items.
 */
class RouterItemContent(
    private val items: List<RouterListData>,
    private val viewModel: MainViewModel,
    private val navController: NavHostController
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie inside items, or List indexing throws IndexOutOfBoundsException
        // during composition.
        val item = items[index]
        // Only pollRouterAccing changes this flag; the effect below restarts whenever route_mac
        // changes. Nothing here resets it, so a row keeps its last value until the effect writes
        // again.
        val isSpeeding = remember { mutableStateOf(false) }

        // 监听设备状态
        LaunchedEffect(item.route_mac) { pollRouterAccing(viewModel, item, isSpeeding) }

        // 状态标签：连接中、加速中
        val statusList = buildList {
            // The connected router's MAC is uppercased and its colons replaced, so
            // "aa:bb:cc:dd:ee:ff" becomes "AA-BB-CC-DD-EE-FF"; route_mac must be in that dashed
            // uppercase form to match. A null connection or null mac makes the right side null.
            if (item.route_mac == connectionRouterInfo.value?.mac?.uppercase()?.replace(":", "-")) {
                add("连接中")
            }
            // Reading isSpeeding.value here subscribes this composition to it, so each write by
            // the polling effect rebuilds the label list.
            if (isSpeeding.value) {
                add("加速中")
            }
        }.also { logD("list list : $it") }

        // 主体布局
        Box(
            modifier = Modifier
                .size(width = 140.dp, height = 98.dp)
                .border(
                    1.dp,
                    if (chooseRouterIndex == index) Color(0xFF2777FE) else Color.Transparent,
                    shape = RoundedCornerShape(8.dp)
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {
                    // Each tap builds a fresh MainPageSelectRouter for this index and runs it at
                    // once; indication = null means the card shows no ripple.
                    MainPageSelectRouter(index, viewModel).invoke()
                }
                .background(Color.White, shape = RoundedCornerShape(8.dp))

        ) {
            // 名称与状态标签
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.route_name,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.W500,
                    color = titleBlack
                )
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With no labels the Row stays empty, so the card keeps only the name in that
                    // column.
                    if (statusList.isNotEmpty()) {

                        // The Wi-Fi icon is keyed on the exact label text added above, so changing
                        // that string requires changing this check too.
                        if (statusList.contains("连接中")) {
                            Image(
                                painter = painterResource(id = R.mipmap.ic_wifi_blue),
                                contentDescription = "",
                                modifier = Modifier
                                    .padding(end = 4.dp)
                                    .size(12.dp),
                                contentScale = ContentScale.Crop
                            )
                        }

                        // Labels are joined with " | ", so both present gives "连接中 | 加速中", and one
                        // present shows just that label.
                        Text(
                            text = statusList.joinToString(" | "),
                            fontSize = 10.sp,
                            color = Color(0xFF2777FE)
                        )
                    }
                }
            }

            // 路由器图标
            Image(
                painter = painterResource(id = routerIcon(item)),
                contentDescription = "Connected Router",
                modifier = Modifier
                    .padding(start = 12.dp, bottom = 8.dp)
                    .align(Alignment.BottomStart)
                    .size(36.dp)
            )

            // 升级提示
            if (isRouterHaveNewVersion(item)
                && item.status != "offline"
            ) {
                // The hint has three spans: a red asterisk, plain text in titleBlack from the Text
                // below, and a blue action word.
                val text = buildAnnotatedString {
                    withStyle(style = SpanStyle(color = Color(0xFFEA0000))) {
                        append("*")
                    }
                    append("固件可")
                    withStyle(style = SpanStyle(color = Color(0xFF2777FE))) {
                        append("升级")
                    }
                }
                Text(
                    text = text,
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .align(Alignment.BottomEnd)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // The offline check is repeated at tap time against the item captured
                            // in this composition, which already passed the same check to show the
                            // hint.
                            if (item.status != "offline") {
                                // A new MainPageNavigateHardSetting is built per tap with this
                                // row's item and the shared navController.
                                MainPageNavigateHardSetting(item, navController).invoke()
                            }
                        },
                    color = titleBlack,
                    fontSize = 10.sp
                )
            }

            // 选中时显示勾选图标
            if (chooseRouterIndex == index) {
                // Uses the same chooseRouterIndex test as the border, so the blue outline and the
                // check mark always appear together.
                Image(
                    painter = painterResource(id = R.mipmap.ic_gou),
                    contentDescription = "",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(20.dp)
                )
            }
        }
    }

}
