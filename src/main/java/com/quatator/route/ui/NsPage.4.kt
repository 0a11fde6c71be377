package com.quatator.route.ui

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatator.route.MainViewModel
import com.quatator.route.mode.GameData
import com.quatator.route.ui.theme.startBtnBg
import com.quatator.route.ui.theme.whiteBgGrayBrush
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A top-level state shared by every composition, true while a switch or socket start is running.
 */
val isAccNSing: MutableState<Boolean> = mutableStateOf(false)

@Composable
fun ServerItemView(
    data: GameData.Server,
    isSelected: Boolean,
    bs: ModalBottomSheetState,
    onGameClick: (server: GameData.Server) -> Unit,
) {
    val viewModel:MainViewModel= viewModel()

    var tSize = 14
    val scrollState = rememberScrollState()

    val isScroll = remember{ mutableStateOf(true) }

    val coroutine = rememberCoroutineScope() // 使用协程来实现动画效果

    LaunchedEffect(isScroll.getShouldAnimate()){
        // 开始向左动画
        scrollState.animateScrollTo(
            scrollState.maxValue,
            tween(durationMillis = 3000, delayMillis = 1000, easing = CubicBezierEasing(0f, 0f, 0f, 0f))
        )
        delay(1000)
        // 回到起点
        scrollState.scrollTo(0)
        isScroll.setShouldAnimate(!isScroll.getShouldAnimate())
    }

    Box(
        modifier = Modifier
            .height(28.dp)
            .width(80.dp)
            .background(
                if (isSelected) startBtnBg else whiteBgGrayBrush,
                RoundedCornerShape(50.dp)
            )
            .border(
                1.dp,
                if (!isSelected) startBtnBg else whiteBgGrayBrush,
                RoundedCornerShape(50.dp)
            )
            .clickable(
                interactionSource =  remember { MutableInteractionSource() },
                indication = null
            ) {
                onGameClick(data)
                // onGameClick runs first. The sheet is hidden 400 ms later, and only if it is
                // still visible.
                coroutine.launch {
                    delay(400)
                    if (bs.isVisible) {
                        bs.hide()
                    }
                }
            }
            .padding(vertical = 0.dp, horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            "  " + data.zh_name + "  ",
            modifier = Modifier.horizontalScroll(scrollState),

            style = TextStyle(color = Color.Black, fontSize = tSize.sp),
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis, // This will add the "..." at the end if it exceeds width
        )
    }
}

/**
 * True when any line has more than 5 fields, contains "192.168" and names one of the listed
 * interfaces. split(" ") also counts the empty fields between repeated spaces.
 */
private fun checkConnectedDevices(arpInfo: String): Boolean {
    val lines = arpInfo.split("\n") // 按行分割ARP信息

    var connectedDevicesCount = lines.filter { line ->
        val parts = line.split(" ") // 按空格分割每行的内容
        // 检查行是否包含有效的ARP条目

        parts.size > 5 &&
        line.contains("192.168")&&
        (line.contains("wlan1")||line.contains("wlan2")||line.contains("ap0")||line.contains("ap1"))
    }

    return connectedDevicesCount.isNotEmpty()
}
private fun MutableState<Boolean>.getShouldAnimate(): Boolean {
    return this.value
}

private fun MutableState<Boolean>.setShouldAnimate(value: Boolean) {
    this.value = value
}
