/*
 * Draws the card for the game held in chooseNsGame and drives starting and stopping acceleration.
 * gameCardContent reads chooseNsGame, chooseServer, selectedOption and vm.gameMode while
 * composing. Its start button stores the caller's scope in accScope and launches the block built
 * by GameCardStartAcceleration. stopNsAcc undoes that: while NsVpnService runs, it sends the
 * service a stop intent, cancels accScope, stops TestSpeedUtil pinging and clears isNsConnected.
 * It then always cancels accNsJob and sets the page state to 1. FlowingQueueArrowsAnimation keeps
 * its own step state, and ShowAccDelayView only lays out three speed items.
 */
package com.quatator.route.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.Text
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.mode.GameData
import com.quatator.route.ui.theme.startBtnBg
import com.quatator.route.ui.theme.titleBlack
import com.quatator.route.ui.theme.transBtnBg
import com.quatator.route.util.JumpTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.content.Intent
import android.util.Log
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.ContentScale
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.ServiceUtils
import com.quatator.nsproxylibrary.NsVpnService
import com.quatator.route.MainActivity
import com.quatator.route.util.TestSpeedUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.wrapContentHeight

/**
 * A null scope makes the server row and the start button launch nothing. state is only handed to
 * GameCardShowBottomSheet. nsPage and vm are only handed to the start block. Because the early
 * return reads chooseNsGame.value, the card recomposes when that value changes, if it is snapshot
 * state.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun gameCardContent(scope: CoroutineScope?, state: ModalBottomSheetState, nsPage: MutableState<Int>, vm: MainViewModel) {
    // The card draws nothing until a game has been chosen.
    val game = chooseNsGame.value ?: return
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The same placeholder is used while loading and on error, so a slow cover and a failed
        // cover look alike.
        AsyncImage(
            model = game.game_cover_url,
            contentDescription = null,
            modifier = Modifier
                .padding(top = 53.dp)
                .size(width = 181.dp, height = 241.dp),
            placeholder = painterResource(id = R.mipmap.ic_ph_large),
            error = painterResource(id = R.mipmap.ic_ph_large)
        )
        // Keeps 24dp between the cover and the game row.
        Spacer(modifier = Modifier.height(24.dp))

        // 游戏标题行
        val gamebtnInteractionSource = remember { MutableInteractionSource() }
        // Here clickable comes after the inner 10dp padding, so taps on that padding do nothing.
        // The server row applies clickable before its padding, so its whole background responds.
        Row(
            modifier = Modifier
                .height(48.dp)
                .padding(horizontal = 33.dp)
                .background(Color(0xFFF7F9FD), RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp)
                .clickable(
                    interactionSource = gamebtnInteractionSource,
                    indication = null,
                    onClick = { JumpTo("ChooseNsGameList") }
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = game.game_name,
                fontSize = 16.sp,
                fontWeight = FontWeight.W600,
                color = titleBlack,
                textAlign = TextAlign.Center,
            )
            // The weighted spacer takes all the spare width, which pushes the arrow to the row's
            // end whatever the name's length.
            Spacer(modifier = Modifier.weight(1f))
            Image(painter = painterResource(R.mipmap.ic_arrow_right), contentDescription ="", modifier = Modifier.size(16.dp))
        }
        // The only gap in the card falls here, above the server row. The server row and the mode
        // row touch, so together they form one rounded block.
        Spacer(modifier = Modifier.height(16.dp))

        // 区服标题行
        val serverInteractionSource = remember { MutableInteractionSource() }
        // The two shapes together form one card: this row rounds only its top corners and the next
        // row only its bottom ones. A spacer between them would split the card.
        Row(
            modifier = Modifier
                .height(48.dp)
                .padding(horizontal = 33.dp)
                .background(Color(0xFFF7F9FD), RoundedCornerShape(8.dp, 8.dp))
                .clickable(
                    interactionSource = serverInteractionSource,
                    indication = null,
                    onClick = {
                        scope?.launch(block = GameCardShowBottomSheet(state))
                    }
                )
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label on the left is fixed. The value on the right changes with the chosen
            // server.
            Text(
                text = "加速区服",
                fontSize = 14.sp, textAlign = TextAlign.Center, color = titleBlack,
            )
            Spacer(modifier = Modifier.weight(1f))
            // The label falls back from the chosen server to the game's first server, and then to
            // an empty string when the game has no servers.
            Text(
                text = chooseServer.value?.zh_name ?: game.servers?.firstOrNull()?.zh_name ?: "",
                fontSize = 14.sp, textAlign = TextAlign.Center, color = titleBlack,
            )
            // The 6dp start padding keeps the arrow off the server name. The game row's arrow has
            // no such padding because a spacer already sits before it.
            Image(painter = painterResource(R.mipmap.ic_arrow_right), contentDescription ="", modifier = Modifier.padding(start = 6.dp).size(16.dp))
        }

        // 加速方式标题行
        Row(
            modifier = Modifier
                .height(48.dp)
                .padding(horizontal = 33.dp)
                .background(Color(0xFFF7F9FD), RoundedCornerShape(bottomStart = 8.dp, bottomEnd = 8.dp))
                .padding(horizontal = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "加速方式",
                fontSize = 14.sp, textAlign = TextAlign.Center, color = titleBlack,
            )
            Spacer(modifier = Modifier.weight(1f))
            // The darker pill behind the options shows through wherever an option paints
            // transBtnBg.
            Row(
                modifier = Modifier
                    .background(Color(0xFFD6DFEB), RoundedCornerShape(8.dp)),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Reading vm.gameMode.value during composition rebuilds the option list whenever
                // the mode changes.
                val gameMode = vm.gameMode.value
                // 数据（options 会根据 mode 变化）
                val hotspot = "热点"
                // Mode 1 offers only "热点"; any other mode, such as 0 or 2, offers "热点" and
                // "Wi-Fi". "热点" stays first in both lists, so the first item's remembered state
                // always belongs to the same option.
                val options = if (gameMode.toInt() == 1) listOf(hotspot) else listOf(hotspot, "Wi-Fi")
                // Example: in mode 1 only "热点" is drawn. If selectedOption still holds "Wi-Fi"
                // from another mode, the single option shows transBtnBg until it is tapped.
                options.forEach { option ->
                    val interactionSource = remember { MutableInteractionSource() }
                    // clickable comes before the background and the padding, so the whole 26dp
                    // box, padding included, takes the tap.
                    Box(
                        modifier = Modifier
                            .height(26.dp)
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null,
                            ) {
                                // The highlight below compares against this value, so exactly one
                                // option shows startBtnBg. A value missing from the current list
                                // leaves every option shown as transBtnBg.
                                selectedOption = option
                            }
                            .background(
                                if (selectedOption == option) startBtnBg else transBtnBg,
                                RoundedCornerShape(8.dp)
                            )
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // White text is used for both states; only the background tells the
                        // selected option apart.
                        Text(
                            text = option,
                            fontSize = 12.sp, color = Color.White,
                        )
                    }
                }
            }
        }
        // Like the server row, the button paints startBtnBg through its modifier and sets a
        // transparent container, so the brush is what shows. The bottom padding of 28dp comes
        // before the horizontal padding, leaving a margin under the card.
        Spacer(modifier = Modifier.height(16.dp))
        // accScope is set on every press, even to null. A coroutine is launched only when a scope
        // was passed in.
        Button(
            onClick = { accScope = scope
                if (scope != null) {
                    // The block uses the game read at composition, not whatever chooseNsGame holds
                    // when it runs.
                    scope.launch(block = GameCardStartAcceleration(nsPage, vm, game))
                }},
            modifier = Modifier
                .padding(bottom = 28.dp)
                .padding(horizontal = 33.dp)
                .fillMaxWidth()
                .height(44.dp)
                .background(startBtnBg, RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
            content = {Text(text = "开始加速", fontSize = 14.sp, color = Color.White)},
        )
    }
}

/**
 * stopNsAcc cancels whatever job is held here. While the value is null, that cancel does nothing.
 */
var accNsJob: Job? = null

// 在给定作用域中启动底部弹窗的协程操作
@OptIn(ExperimentalMaterialApi::class)
private fun CoroutineScope.launchHideSheet(state: ModalBottomSheetState) {
    // hide() suspends, so it must run in a coroutine.
    launch { state.hide() }
}

/**
 * Every path ends with nsPage set to 1, whether or not the service was running or the try block
 * failed.
 */
fun stopNsAcc(nsPage: MutableState<Int>) {
    // The stop intent is sent only while the service runs; the job cancel and page reset below
    // always happen.
    if (ServiceUtils.isServiceRunning(NsVpnService::class.java)) {
        // Any exception inside the try, including one from a null mainActivity, skips every later
        // step inside it. accScope then stays uncancelled and isNsConnected stays unchanged.
        try {
            // The explicit component makes the intent go only to NsVpnService.
            val intent = Intent(
                MainActivity.mainActivity!!, NsVpnService::class.java
            )
            intent.putExtra("action", "stop")
            // ContextCompat calls startForegroundService on API 26 and later and startService on
            // earlier versions.
            ContextCompat.startForegroundService(
                MainActivity.mainActivity!!, intent
            )
            // Cancelling accScope stops every coroutine in the scope saved by the last start
            // press, not just the acceleration block.
            accScope?.cancel()
            TestSpeedUtil.stopPing()
            // The connected flag is cleared only after the stop intent has been sent.
            isNsConnected.value = false
        } catch (e: Exception) {
            // The exception is only logged and never rethrown, so the job cancel and the page
            // reset below still run.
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
        // The placeholder is 10dp tall, the same as one arrow, so the row's height does not jump.
        // Example: with gap 5 at least 7 arrows are needed, so 6 arrows show this box.
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(10.dp), contentAlignment = Alignment.Center
        ) {
        }
        // Returning here means the effect and the row are never composed, so no loop runs.
        return
    }
    // startIndex survives recomposition, and a key change does not reset it. Example: at index 10
    // with totalArrows dropping to 8, no slot matches 10, the second arrow sits at (10 + 6) % 8 =
    // 0, and the next step moves to (10 + 1) % 8 = 3.
    var startIndex by remember { mutableStateOf(0) }
    // Restarts the loop when the arrow count or interval changes.
    LaunchedEffect(key1 = totalArrows, key2 = animationDelayMillis) {
        // Holds the initial frame for one interval before the first step.
        delay(animationDelayMillis)
        // The loop ends only when the effect is cancelled, which happens when the composable
        // leaves the composition or a key changes.
        while (true) {
            // 直接更改起始索引，实现不断的循环
            startIndex = (startIndex + 1) % totalArrows
            // With the defaults, a full trip round 12 arrows takes 12 × 200ms = 2.4 seconds.
            delay(animationDelayMillis)
        }
    }
    // Only the caller's modifier sizes the row. Each arrow is 10dp, so the default 12 arrows span
    // 120dp.
    Row(
        modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {

        for (offset in 0 until totalArrows) {
            // Second active arrow sits gapBetweenActiveArrows + 1 slots ahead, so
            // gapBetweenActiveArrows inactive arrows lie between them. With 12 arrows, gap 5 and
            // startIndex 8 it lands on (8 + 6) % 12 = 2.
            val absoluteSlotIndex = (startIndex + gapBetweenActiveArrows + 1) % totalArrows
            // Both indices are the same for every offset, so exactly two arrows are active in each
            // frame.
            val listAnimationItemResId = if (offset == startIndex || offset == absoluteSlotIndex) activeArrowResId else inactiveArrowResId

            // Crop fills the 10dp square even when the image's aspect ratio differs.
            Image(
                painter = painterResource(id = listAnimationItemResId),
                contentDescription = null,
                modifier = Modifier.size(10.dp),
                contentScale = ContentScale.Crop
            )
        }
    }
}

// A row that spreads three speed test items across the available width.
@Composable
fun ShowAccDelayView(modifier: Modifier = Modifier) {
    // Without fillMaxWidth the row would only wrap its items, leaving SpaceAround no spare width
    // to share between them; the caller's modifier applies first.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The three items receive the indices 1, 2 and 3 in left-to-right order.
        SpeedTestItemView(1)
        SpeedTestItemView(2)
        SpeedTestItemView(3)
    }
}
