package com.quatator.route.ui

import android.content.Intent
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.ServiceUtils
import com.quatator.nsproxylibrary.NsVpnService
import com.quatator.route.MainActivity
import com.quatator.route.R
import com.quatator.route.util.TestSpeedUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

var accNsJob: Job? = null

// 在给定作用域中启动底部弹窗的协程操作
@OptIn(ExperimentalMaterialApi::class)
private fun CoroutineScope.launchHideSheet(state: ModalBottomSheetState) {
    // hide() suspends, so it must run in a coroutine.
    launch { state.hide() }
}

fun stopNsAcc(nsPage: MutableState<Int>) {
    // The stop intent is sent only while the service runs; the job cancel and page reset below
    // always happen.
    if (ServiceUtils.isServiceRunning(NsVpnService::class.java)) {
        try {
            val intent = Intent(
                MainActivity.mainActivity!!, NsVpnService::class.java
            )
            intent.putExtra("action", "stop")
            ContextCompat.startForegroundService(
                MainActivity.mainActivity!!, intent
            )
            accScope?.cancel()
            TestSpeedUtil.stopPing()
            isNsConnected.value = false
        } catch (e: Exception) {
            Log.d("123", "\"error : ${e.message}\"")
        }
    }
    accNsJob?.cancel()
    nsPage.value = 1
}

/**
 * 流动箭头动画：
 * 两个激活箭头相隔 gapBetweenActiveArrows 个位置，每隔 animationDelayMillis 沿整行循环前移一格。
 * 箭头总数不足 gapBetweenActiveArrows + 2 时只显示一个空白占位。
 */
@Composable
fun FlowingQueueArrowsAnimation(
    modifier: Modifier = Modifier,
    totalArrows: Int = 12,
    gapBetweenActiveArrows: Int = 5,
    animationDelayMillis: Long = 200L,
    activeArrowResId: Int = R.mipmap.ic_arrow_blue,
    inactiveArrowResId: Int = R.mipmap.ic_arrow_bg,
) {
    // With only gap + 1 arrows the second index would wrap back onto startIndex, so at least gap +
    // 2 are needed for two distinct active arrows.
    if (totalArrows < gapBetweenActiveArrows + 2) {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(10.dp), contentAlignment = Alignment.Center
        ) {
        }
        return
    }
    var startIndex by remember { mutableStateOf(0) }
    // Restarts the loop when the arrow count or interval changes.
    LaunchedEffect(key1 = totalArrows, key2 = animationDelayMillis) {
        // Holds the initial frame for one interval before the first step.
        delay(animationDelayMillis)
        while (true) {
            // 直接更改起始索引，实现不断的循环
            startIndex = (startIndex + 1) % totalArrows
            delay(animationDelayMillis)
        }
    }
    Row(
        modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {

        for (offset in 0 until totalArrows) {
            // Second active arrow sits gapBetweenActiveArrows + 1 slots ahead, so
            // gapBetweenActiveArrows inactive arrows lie between them. With 12 arrows, gap 5 and
            // startIndex 8 it lands on (8 + 6) % 12 = 2.
            val absoluteSlotIndex = (startIndex + gapBetweenActiveArrows + 1) % totalArrows
            val listAnimationItemResId = if (offset == startIndex || offset == absoluteSlotIndex) activeArrowResId else inactiveArrowResId

            Image(
                painter = painterResource(id = listAnimationItemResId),
                contentDescription = null,
                modifier = Modifier.size(10.dp),
                contentScale = ContentScale.Crop
            )
        }
    }
}
