/*
 * Builds the Compose screens for accelerating a chosen game: a game card with a server chooser
 * sheet, a card that waits for the device to connect and shows proxy settings, and a detail page
 * with latency figures and a drawn chart. The chosen game, chosen server, connection mode and
 * connection flags live in top-level Compose states, so every composable that reads them
 * recomposes when any screen writes them. GameCard must run before the other screens: it loads the
 * game list when no game is chosen and, on each game change, resets the mode to hotspot,
 * reconciles the server and requests the game's modes. The screens switch by writing integers into
 * the caller's nsPage state and open the caller's ModalBottomSheetState from coroutines.
 * SpeedChart flips the canvas so y grows upward, then draws grid lines, Y labels and the latency
 * curve in that shared coordinate space.
 */
package com.quatator.route.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quatator.route.mode.GameData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.quatator.route.MainViewModel
import com.quatator.route.R
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import coil3.compose.AsyncImage
import com.quatator.route.ui.theme.lightBaseCard
import com.quatator.route.ui.theme.textDegGray
import com.quatator.route.ui.theme.themeTransparent
import com.quatator.route.ui.theme.titleBlack
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.style.TextOverflow
import com.quatator.route.ui.theme.startBtnBg
import com.quatator.route.ui.theme.whiteBgGrayBrush
import kotlinx.coroutines.delay
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Image
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import com.quatator.route.ui.theme.StartBtnBg
import com.quatator.route.ui.theme.TitleBlack
import com.quatator.route.util.NetWorkUtils
import com.quatator.route.util.isWifiApOpen
import com.quatator.route.util.logD
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment.Companion.CenterHorizontally
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.quatator.route.UserViewModel
import com.quatator.route.LocalNavController
import com.quatator.route.util.TestSpeedUtil
import android.graphics.LinearGradient
import android.graphics.Path
import android.graphics.Shader
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import com.quatator.route.AccViewModel
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.offset

/**
 * Private backing state for the chosen game, exposed through chooseNsGame. Null means no game is
 * chosen, and in that case GameCard asks the view model for the game list.
 */
private val chooseNsGameState = mutableStateOf<GameData?>(null)

/**
 * Only the exact string "热点" (hotspot) is ever tested; every other value, including the empty
 * string, is treated as Wi-Fi mode by every branch in this file.
 */
private val selectedOptionState = mutableStateOf<String>("热点") // 默认选中“热点”

/**
 * Private backing state for the chosen server. It stays null until GameCard sees a chosen game
 * whose server list has at least one entry.
 */
private val chooseServerState = mutableStateOf<GameData.Server?>(null)

/**
 * Lays out a full-size column holding an inner column with 16dp horizontal padding and no
 * children, so nothing visible is drawn inside it.
 */
@Composable
fun NsMainPage() {

    //主页面
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {

        }
    }
}

/**
 * The getter hands out the private state object itself, so a caller that assigns .value changes
 * the one shared selection, and every composable reading it recomposes.
 */
val chooseNsGame: MutableState<GameData?>
    get() = chooseNsGameState

/**
 * Top-level scope holder that starts null, so any reader has to handle the case where no scope has
 * been stored.
 */
var accScope: CoroutineScope? = null

/**
 * Drives the connected look of both acceleration screens: status text, stopped spinner, button
 * label, and whether tapping the game row goes to page 3. In this file it is only ever set to
 * false, by the polling loop in AccelerationGameCard when the hotspot is closed in hotspot mode.
 */
val isNsConnected = mutableStateOf(false)

/**
 * Reads and writes go through the backing state's value, so reading this inside a composable
 * subscribes that composable to mode changes.
 */
var selectedOption: String
    get() = selectedOptionState.value
    set(value) {
        // GameCard's effect also writes here, putting the mode back to "热点" each time the chosen
        // game changes, so a mode picked before a game switch does not carry over.
        selectedOptionState.value = value
    }

/**
 * Like chooseNsGame, this returns the shared backing state, so a server picked in the sheet is
 * seen by both acceleration screens.
 */
val chooseServer: MutableState<GameData.Server?>
    get() = chooseServerState

/**
 * 游戏卡片
 */
@OptIn(ExperimentalGlideComposeApi::class, ExperimentalMaterialApi::class)
@Composable
fun GameCard(nsPage: MutableState<Int>, bs: ModalBottomSheetState) {
    // viewModel() returns the MainViewModel kept by the current ViewModelStoreOwner, so other
    // composables under the same owner get the same instance and its data.
    val model: MainViewModel = viewModel()
    val scope = rememberCoroutineScope()
    // Keyed on a constant, so it runs once each time the card enters composition. The list is
    // fetched only while no game is chosen; coming back to the card with a game already chosen
    // skips the request.
    LaunchedEffect(true) {
        if (chooseNsGame.value == null) {
            model.getNsGameList()
        }
    }
    //选中游戏
    LaunchedEffect(chooseNsGame.value) {
        // The effect is keyed on the chosen game, so it runs on first composition and again
        // whenever a game that is not equal to the previous one is assigned. It always resets the
        // mode to hotspot before looking at the game.
        selectedOption = "热点"
        // With no game chosen only the mode reset happens; the server is left as it was and no
        // mode list is requested.
        chooseNsGame.value?.let { game ->
            if (chooseServer.value == null) {
                // With no server yet, the first server of the game is taken. A null or empty
                // server list leaves chooseServer null.
                chooseServer.value = game.servers?.firstOrNull()
            } else {
                // The previous server is kept when the new game has a server with the same id.
                // Example: previous id 5 and new ids [3, 5] keep the old object; new ids [3, 4]
                // switch to the server with id 3. The !! holds because this branch only runs when
                // chooseServer is non-null.
                val server = game.servers?.firstOrNull { s -> s.id == chooseServer.value!!.id }
                if (server == null) {
                    chooseServer.value = game.servers?.firstOrNull()
                }
            }
            //模式列表
            model.getGameMode(game.game_id.toString())
        }
    }
    gameCardContent(scope, bs, nsPage, model)
}

// Opens the server chooser sheet from a game card click.
private fun launchSheetAction(scope: CoroutineScope, state: ModalBottomSheetState) {
    // show() suspends until the sheet animation finishes, so it has to run in a coroutine and
    // cannot be called directly from a click handler.
    scope.launch {
        state.show()
    }
}

/**
 * Fills the server sheet with a header (game icon and the "选择区服" title) and a three-column grid of
 * server pills. Every pill is built with isSelected false, so all of them use the unselected
 * colors whatever chooseServer holds.
 */
@Composable
fun ChooserServerBsView(
    game: GameData,
    bs: ModalBottomSheetState,
    onGameClick: (GameData.Server)->Unit
) {
    // navigationBarsPadding keeps the sheet content above the system navigation bar. The 60dp
    // spacer at the bottom adds further room below the grid.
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
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Coil loads the icon from game_icon. The empty content description gives the
                // image no spoken label.
                AsyncImage(
                    model = game.game_icon,
                    contentDescription = "",
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .size(48.dp)
                )
                Text(
                    text = "选择区服",
                    style = TextStyle(color = titleBlack, fontSize = 14.sp)
                )
            }
            // Fixed three columns: for example, 7 servers fill rows of 3, 3 and 1, with 16dp
            // between rows and 10dp between columns.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier
                    .padding(top = 21.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // With a null server list no items are added, so the sheet shows only the header
                // and the spacer.
                game.servers?.also { servers ->
                    // 选择区服 Item 布局
                    itemsIndexed(servers) { _, server ->
                        // Each cell is a ServerItemView: it hands the server to onGameClick, then
                        // hides the sheet.
                        ServerItemView(server, false, bs, onGameClick)
                    }
                }
            }
            Spacer(modifier = Modifier.height(60.dp))
        }
    }
}

/**
 * Read only by the status text in AccelerationGameCard, where it matters only while isNsConnected
 * is false: then true shows "正在加速中".
 */
val isAccNSing: MutableState<Boolean> = mutableStateOf(false)

/**
 * Draws one 80×28dp server pill whose name scrolls from side to side in an endless loop. Tapping
 * it passes the server to onGameClick and then hides the sheet.
 */
@Composable
fun ServerItemView(
    data: GameData.Server,
    isSelected: Boolean,
    bs: ModalBottomSheetState,
    onGameClick: (server: GameData.Server) -> Unit,
) {
    val viewModel:MainViewModel= viewModel()

    // Font size in sp for the name text.
    var tSize = 14
    val scrollState = rememberScrollState()

    // The value of this flag is the LaunchedEffect key below. Flipping it at the end of each pass
    // restarts the effect, which is what keeps the scroll looping while the pill is composed.
    val isScroll = remember{ mutableStateOf(true) }

    val coroutine = rememberCoroutineScope() // 使用协程来实现动画效果

    // One pass: the tween waits 1000 ms, scrolls to the end over 3000 ms, then the code waits 1000
    // ms more and jumps back, about 5 s in all. When the name fits, maxValue is 0, so the scroll
    // is not visible but the loop keeps running.
    LaunchedEffect(isScroll.getShouldAnimate()){
        // 开始向左动画
        scrollState.animateScrollTo(
            scrollState.maxValue,
            tween(durationMillis = 3000, delayMillis = 1000, easing = CubicBezierEasing(0f, 0f, 0f, 0f))
        )
        delay(1000)
        // 回到起点
        scrollState.scrollTo(0)
        // Flipping the key makes Compose cancel this effect and start it again with the new key,
        // which begins the next pass.
        isScroll.setShouldAnimate(!isScroll.getShouldAnimate())
    }

    // The fill and the border swap with isSelected: a selected pill is filled with startBtnBg and
    // bordered with whiteBgGrayBrush, an unselected one the other way round. The 50dp corner
    // radius is more than half of the 28dp height, so the ends are fully round.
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
                // The callback runs first, so the new server is already in place when the sheet
                // closes. The hide waits 400 ms and is skipped if the sheet is no longer visible
                // by then.
                onGameClick(data)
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
        // The name is padded with two spaces on each side and placed in a horizontal scroll, which
        // is what scrollState moves. softWrap false and maxLines 1 keep it on one line.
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

private fun checkConnectedDevices(arpInfo: String): Boolean {
    val lines = arpInfo.split("\n") // 按行分割ARP信息

    var connectedDevicesCount = lines.filter { line ->
        val parts = line.split(" ") // 按空格分割每行的内容
        // 检查行是否包含有效的ARP条目

        parts.size > 5 &&
        line.contains("192.168")&&
        (line.contains("wlan1")||line.contains("wlan2")||line.contains("ap0")||line.contains("ap1"))
    }

    // Despite its name the variable holds the matching lines, not a number, so the result only
    // tells whether any line matched.
    return connectedDevicesCount.isNotEmpty()
}
/**
 * Small accessors on the scroll flag so the effect key and its toggle read as one operation on the
 * same state.
 */
private fun MutableState<Boolean>.getShouldAnimate(): Boolean {
    return this.value
}

private fun MutableState<Boolean>.setShouldAnimate(value: Boolean) {
    this.value = value
}

/**
 * Builds the screen shown while waiting for the device: game header with mode and server picker, a
 * status card, connection steps with proxy settings, and a stop button. A loop polls every 4 s to
 * refresh the phone's address and to clear the connection when the hotspot goes off in hotspot
 * mode.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun AccelerationGameCard(nsPage: MutableState<Int>, bs: ModalBottomSheetState) {
    // 加载旋转用
    val rotation by rememberInfiniteTransition().animateFloat(
        0f, 360f,
        infiniteRepeatable(animation = tween(1000, easing = LinearEasing), RepeatMode.Restart)
    )

    val scope = rememberCoroutineScope()
    // Starts empty, so in Wi-Fi mode the address row is blank until the first poll has run.
    val routeIp = remember {
        mutableStateOf("")
    }
    // Runs until the card leaves composition, which cancels the coroutine at its next delay. Both
    // branches work out the address the same way; only the closed-hotspot branch may clear
    // isNsConnected, and only the open-hotspot branch logs.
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
                // With the hotspot closed a Switch can't reach the phone in hotspot mode, so the
                // connected flag clears; in Wi-Fi mode the hotspot is not used.
                if (selectedOption == "热点") isNsConnected.value = false
            }

            // Sets the poll interval to 4 s; the suspension here is also the point where the loop
            // stops when the card leaves composition.
            delay(4000)
        }

    }
    Column  {
        //游戏名字
        val interactionSource = remember {
            MutableInteractionSource()
        }
        // Tapping the game row moves to page 3 only once connected; before that the tap does
        // nothing and shows no ripple.
        Row (Modifier
            .padding(start = 34.dp, top = 16.dp)
            .clickable(interactionSource = interactionSource, indication = null){
              if (isNsConnected.value){
                  nsPage.value = 3
              }

            } ,verticalAlignment = Alignment.CenterVertically){
            // Icon is cropped into 60×80dp. With no game chosen the model is null and no image is
            // loaded.
            AsyncImage(model = chooseNsGame.value?.game_icon,
                contentDescription = null,
                modifier = Modifier
                    .size(60.dp, 80.dp),
                contentScale = ContentScale.Crop)
            Spacer(modifier = Modifier.width(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Shows an empty name when no game or no name is set.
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
                            // Opens the caller's sheet. The clickable comes after the padding, so
                            // the tappable area is the inside of the pill without its 12dp and 6dp
                            // padding.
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
            // Precedence is connected, then accelerating, then waiting. Example: isNsConnected
            // false and isAccNSing true give "正在加速中"; both false give "等待设备连接中...".
            val statusText = if (isNsConnected.value) "连接成功" else if (isAccNSing.value) "正在加速中" else "等待设备连接中..."
            Row (verticalAlignment = Alignment.CenterVertically){
                // Until the connection is made the cycle icon spins with rotation; once connected
                // the success icon is drawn upright at 0°.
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
                        text = statusText,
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

            // Two instruction lines chosen by mode: hotspot setup when selectedOption is "热点",
            // same-Wi-Fi setup otherwise.
            val steps =
                if(selectedOption == "热点")  listOf(
                    "1、开启手机个人热点，设置手机热点",
                    "2、配置主机设备：将主机连接个人热点，并进入主机的网络设置进行参数设置。"
                )else  listOf(
                    "1、Switch与手机连接到同一个WiFi下",
                    "2、前往Switch设置页面>互联网>互联网设置>选择步骤1连接的WiFi>更改设置")

            steps.forEach {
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
            val proxySettings = listOf(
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
                // Each label is 100dp wide plus 20dp end padding, so every value starts at the
                // same x and the values line up.
                proxySettings.forEach {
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

            // Tapping this image opens a help page through goWebView; the page is chosen by the
            // same hotspot test as the steps.
            Image(painter = painterResource(id = R.mipmap.ic_see_detail),
                contentDescription = "",
                modifier = Modifier
                    .padding(top = 12.dp)
                    .height(17.dp)
                    .clickable(interactionSource = remember {
                        MutableInteractionSource()
                    }, indication = null) {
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
                    // Stopping hands the caller's page state to stopNsAcc. The label reads "停止加速"
                    // once connected and "取消加速" before, but the action is the same in both cases.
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
    // Builds the in-progress page: game header, phone-to-server animation, latency and loss
    // figures, latency chart, stop button and a link back to the settings page.
    val scope = rememberCoroutineScope()
    // The owner is passed explicitly; checkNotNull throws IllegalStateException with the given
    // message when none is provided.
    val model = viewModel<UserViewModel>(checkNotNull(LocalViewModelStoreOwner.current) { "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner" })

    // collectAsState subscribes this composable to the product list, so the page recomposes when
    // the list arrives.
    val pList = model.productList.collectAsState().value
    // Runs once per entry into composition, using pList as it was on that first composition:
    // products are requested only if the list was empty then.
    LaunchedEffect(key1 = true, block = {
        if (pList.isEmpty()) {
            //去获取下商品列表
            model.getChargeProduct()
        }
    })
    Column(Modifier.padding(horizontal = 16.dp)) {
        // With no game chosen the whole page body is skipped and only the padded empty column
        // stays.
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
                    // Same server picker as on the waiting card: tapping opens the caller's sheet,
                    // and the clickable inside the padding limits the tap area to the pill's inner
                    // area.
                    Row(
                        modifier = Modifier
                            .background(Color.White, RoundedCornerShape(4.dp))
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                            .clickable {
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
                        // Phone icon, arrow animation and server icon sit in one row; the labels
                        // row below lines up under them only through the fixed 134dp gap.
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
                        // The big number is pingStr's second value converted with toInt(),
                        // followed by a small "ms". The same converted value sets the color: below
                        // 200 is green, 200 or more is red.
                        Text(
                            text = buildAnnotatedString {
                                withStyle(style = SpanStyle(fontSize = 40.sp)) {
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
                        // Packet loss is always shown as the literal "0%" in green.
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
                // Draws the latency chart at its own fixed size inside this white card.
                SpeedChart()
            }
            // The weighted spacer takes the space left over in the column, pushing the stop button
            // and the settings link to the bottom.
            Spacer(modifier = Modifier.weight(1f))
            val mutableInteractionSource = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .padding(bottom = 16.dp)
                    .height(44.dp)
                    .fillMaxWidth()
                    .border(1.dp, startBtnBg, RoundedCornerShape(8.dp))
                    .clickable(interactionSource = mutableInteractionSource, indication = null) {
                        // Same stop action as on the waiting card, here always labelled "停止加速".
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
                        // Switches the caller's page state to 2 to show the configuration page
                        // again.
                        nsPage.value = 2
                    },
                color = Color(0xFF333333),
                fontSize = 14.sp
            )
        }
    }
}

/**
 * Draws a 310×130dp clipped chart: four horizontal grid lines, four Y labels and the smoothed
 * latency curve, all in a canvas whose origin has been moved to the bottom left with y pointing
 * up.
 */
@Composable
fun SpeedChart(
    modifier: Modifier = Modifier
) {
    // Shares AccViewModel with the rest of the screen through the current owner, so chart data and
    // maxChartY come from the same instance that updateChart fills.
    val viewModel = viewModel<AccViewModel>()
    // 使用LaunchedEffect来启动协程
    LaunchedEffect(true) {
        // updateChart runs once per entry into composition; the canvas redraws from the view
        // model's lists and maxChartY whenever recomposition or a redraw happens.
        viewModel.updateChart()
    }
    Canvas(
        modifier = modifier
            .width(310.dp)
            .height(130.dp).clipToBounds()) {
        // 坐标系默认原点为屏幕左上角，向右为正，向下为正
        drawIntoCanvas {
            // The order matters: after the flip, later translations act in y-up space, so the
            // final translate moves the origin 35dp right and 10 px up from the bottom edge.
            it.translate(0f, size.height) // 绘图原点移至左下角
            it.scale(1f, -1f) // Y轴坐标翻转
            it.translate(35.dp.toPx(), 10f) // 绘图零点落在左下角的方格中心
            // Margin is 10dp in pixels, so the grid lines start at the origin and stop 10dp plus
            // 80 px short of the canvas width.
            drawXLine(10f, 10.dp.toPx(), it) // 绘制向量坐标系
            drawTextOfYLeft(viewModel.maxChartY, it)
            // With 30 points each step is 300dp / 30 = 10dp, so 31 points would reach exactly the
            // 300dp end of the curve.
            drawAfterAccLine(it, viewModel, 30)
        }
    }
}

/**
 * Builds a smoothed line through beforePingData and strokes it in red, with curve control points
 * pushed 20 px off the straight path. With the default 15 points each step is 300dp / 15 = 20dp.
 */
private fun DrawScope.drawBeforeAccLine(
    canvas: Canvas,
    viewModel: AccViewModel,
    pointNum: Int = 15
) {
    val pointItems = viewModel.beforePingData
    val line_width = 300f
    val X_SCALE_WIDTH = line_width.dp.toPx() / pointNum
    val linePaint = android.graphics.Paint()
    linePaint.strokeWidth = 1.dp.toPx()
    linePaint.style = android.graphics.Paint.Style.STROKE
    linePaint.color = android.graphics.Color.argb(255, 182, 70, 70)
    linePaint.isAntiAlias = true

    val beforePath = Path()
    // Pixels per data unit, so that a value of maxChartY rises 90dp, the height of the top grid
    // line. Example: maxChartY 300 gives 0.3dp per unit. Integer maxChartY is promoted to Float
    // here, so 0 gives an infinite scale.
    val scaleY = 90.dp.toPx() / viewModel.maxChartY // 最大峰值占90dp高度时每单位y所占像素
    val plt = line_width.dp.toPx() / pointNum

    // Starts at the first value; an empty list throws here, and a one-item list produces only this
    // move and draws nothing.
    beforePath.moveTo(0f, pointItems[0] * scaleY)
    // Each segment runs from point i to point i+1. Equal values give a straight line; rising or
    // falling values give a cubic whose control points sit at a quarter and three quarters of the
    // way in x and y. Example: step 40 px, y 10 to 50, rising: controls (30, 0) and (10, 60), end
    // (40, 50).
    for (i in 0 until pointItems.size  - 1) {
        when {
            // plt equals X_SCALE_WIDTH, so flat segments end at the same x as the curved ones.
            pointItems[i] == pointItems[i + 1] -> beforePath.lineTo((i + 1) * plt, pointItems[i] * scaleY)
            pointItems[i] < pointItems[i + 1] -> beforePath.cubicTo(
                (i * X_SCALE_WIDTH + (i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f) / 2f + 20f,
                (pointItems[i] * scaleY + (pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2) / 2f - 20f,
                ((i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f + (i + 1) * X_SCALE_WIDTH) / 2f - 20,
                ((pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2 + pointItems[i + 1] * scaleY) / 2f + 20,
                (i + 1) * X_SCALE_WIDTH,
                pointItems[i + 1] * scaleY,
            )
            else -> beforePath.cubicTo(
                (i * X_SCALE_WIDTH + (i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f) / 2f + 20f,
                (pointItems[i] * scaleY + (pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2) / 2f + 20f,
                ((i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f + (i + 1) * X_SCALE_WIDTH) / 2f - 20,
                ((pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2 + pointItems[i + 1] * scaleY) / 2f - 20,
                (i + 1) * X_SCALE_WIDTH,
                pointItems[i + 1] * scaleY,
            )
        }

    }
    // Stroked on the native canvas, so it uses the flipped, shifted coordinates set up by the
    // caller.
    canvas.nativeCanvas.drawPath(beforePath, linePaint)
}

/**
 * Builds the after-acceleration curve twice, as afterPath from the baseline and as afterRangePath
 * from the first point, with control points only 2 px off the straight line. Only afterRangePath
 * is drawn, as a 3dp stroke with a seven-stop blue gradient.
 */
private fun DrawScope.drawAfterAccLine(
    canvas: Canvas,
    viewModel: AccViewModel,
    pointNum: Int = 15
) {
    val pointItems = viewModel.afterPingData
    val line_width = 300f
    val X_SCALE_WIDTH = line_width.dp.toPx() / pointNum
    val linePaint = android.graphics.Paint()
    linePaint.strokeWidth = 1.dp.toPx()
    linePaint.color = android.graphics.Color.argb(255, 182, 70, 70)
    linePaint.isAntiAlias = true

    val afterPath = Path()
    val afterRangePath = Path()
    val scaleY = 90.dp.toPx() / viewModel.maxChartY // 最大峰值占90dp高度时每单位y所占像素
    val plt = line_width.dp.toPx() / pointNum
    // Vertical gradient over the 90dp plot height, from a stronger cyan at the top to a faint one
    // at the baseline, set on linePaint.
    linePaint.shader = LinearGradient(
         0f, 90.dp.toPx() , 0f, 0f,
         android.graphics.Color.argb(200, 18, 204, 204),
         android.graphics.Color.argb(10, 18, 204, 204),
         Shader.TileMode.CLAMP
    )

    // afterPath starts on the baseline at x 0 and climbs straight to the first value.
    afterPath.moveTo(0f, 0f)
    // This throws when afterPingData is empty. A single point draws no segments.
    afterPath.lineTo(0f, pointItems[0] * scaleY)
    // The drawn path starts directly at the first value, with no rise from the baseline.
    afterRangePath.moveTo(0f, pointItems[0] * scaleY)
    // Same segment rules as the before line: flat segments are straight, rising and falling ones
    // are cubic with control points at one quarter and three quarters of each step. Example: step
    // 30 px, y 60 down to 20: controls (9.5, 52) and (20.5, 28), end (30, 20).
    for (i in 0 until pointItems.size  - 1) {
        when {
            pointItems[i] == pointItems[i + 1] -> {
                afterPath.lineTo((i + 1) * plt, pointItems[i] * scaleY)
                afterRangePath.lineTo((i + 1) * plt, pointItems[i] * scaleY)
            }
            pointItems[i] < pointItems[i + 1] -> {
                afterPath.cubicTo(
                    (i * X_SCALE_WIDTH + (i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f) / 2f + 2f,
                    (pointItems[i] * scaleY + (pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2) / 2f - 2f,
                    ((i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f + (i + 1) * X_SCALE_WIDTH) / 2f - 2,
                    ((pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2 + pointItems[i + 1] * scaleY) / 2f + 2,
                    (i + 1) * X_SCALE_WIDTH,
                    pointItems[i + 1] * scaleY,
                )

                afterRangePath.cubicTo(
                    (i * X_SCALE_WIDTH + (i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f) / 2f + 2f,
                    (pointItems[i] * scaleY + (pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2) / 2f - 2f,
                    ((i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f + (i + 1) * X_SCALE_WIDTH) / 2f - 2,
                    ((pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2 + pointItems[i + 1] * scaleY) / 2f + 2,
                    (i + 1) * X_SCALE_WIDTH,
                    pointItems[i + 1] * scaleY,
                )
            }
            else -> {
                afterPath.cubicTo(
                    (i * X_SCALE_WIDTH + (i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f) / 2f + 2f,
                    (pointItems[i] * scaleY + (pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2) / 2f + 2f,
                    ((i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f + (i + 1) * X_SCALE_WIDTH) / 2f - 2,
                    ((pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2 + pointItems[i + 1] * scaleY) / 2f - 2,
                    (i + 1) * X_SCALE_WIDTH,
                    pointItems[i + 1] * scaleY,
                )
                afterRangePath.cubicTo(
                    (i * X_SCALE_WIDTH + (i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f) / 2f + 2f,
                    (pointItems[i] * scaleY + (pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2) / 2f + 2f,
                    ((i * X_SCALE_WIDTH + (i + 1) * X_SCALE_WIDTH) / 2f + (i + 1) * X_SCALE_WIDTH) / 2f - 2,
                    ((pointItems[i] * scaleY + pointItems[i + 1] * scaleY) / 2 + pointItems[i + 1] * scaleY) / 2f - 2,
                    (i + 1) * X_SCALE_WIDTH,
                    pointItems[i + 1] * scaleY,
                )
            }
        }

    }
    // Both paths end with a straight line to the baseline at 300dp. With 20 points the last one
    // sits at 190dp, so this line slants down across the rest of the chart; with 31 points it
    // drops straight down.
    afterPath.lineTo(300f.dp.toPx(), 0.dp.toPx())
    afterRangePath.lineTo(300f.dp.toPx(), 0.dp.toPx())

    // Stroke paint for the drawn curve. The gradient runs diagonally across the DrawScope size in
    // the canvas's transformed space, and with null positions its seven colors are spread evenly.
    val rangePaint = android.graphics.Paint()
    rangePaint.strokeWidth = 3.dp.toPx()
    rangePaint.isAntiAlias = true
    rangePaint.style = android.graphics.Paint.Style.STROKE
    rangePaint.apply {
        shader = LinearGradient(
            0f, 0f, size.width, size.height,
            intArrayOf(android.graphics.Color.argb(255, 25, 89, 165),
                android.graphics.Color.argb(255, 0, 141, 248),
                android.graphics.Color.argb(255, 32, 182, 246),
                android.graphics.Color.argb(255, 67, 207, 254),
                android.graphics.Color.argb(255, 128, 224, 255),
                android.graphics.Color.argb(255, 178, 237, 255),
                android.graphics.Color.argb(255, 204, 243, 255)),
            null,
            Shader.TileMode.CLAMP
        )
    }
    // Draws the curve as a stroke on the already flipped and translated canvas.
    canvas.nativeCanvas.drawPath(afterRangePath, rangePaint)
    rangePaint.style = android.graphics.Paint.Style.FILL
}

/**
 * 绘制Y轴的文字刻度
 */
private fun DrawScope.drawTextOfYLeft(
    maxY: Int,
    canvas: Canvas
) {
    val Y_SCALE_NUM = 3

    val linePaint = android.graphics.Paint()
    linePaint.strokeWidth = 2f
    linePaint.style = android.graphics.Paint.Style.FILL
    // Both gradient stops use the same color, so the label text is drawn in one solid color.
    linePaint.shader = LinearGradient(
        0f, 0f, 20f, 15f,
        intArrayOf(
            android.graphics.Color.argb(255, 154, 160, 199), // 第一个颜色
            android.graphics.Color.argb( 255, 154, 160, 199), // 第二个颜色
        ), // 颜色数组
        null,
        Shader.TileMode.CLAMP
    )
    linePaint.textSize = 10.dp.toPx()
    linePaint.isAntiAlias = true

    val rect = android.graphics.Rect()

    // The translations below pile up across iterations; this outer save and the final restore undo
    // them, so the next drawing step sees the canvas exactly as it was passed in.
    canvas.save()
    for (i in 0 until Y_SCALE_NUM + 1) {
        if (i > 0 ) {
            // 第一次是零点，及原点。
            val text_move_up_after_first = 30.dp.toPx() // 在第一行刻度开始，每行刻度间隔
            canvas.translate(0f, text_move_up_after_first)
        }
        val scaleText: String
        if (i != 0) { // 通过画布移动可以简化这里的计算
            // 刻度值计算：maxY最大刻度为所展示数字的上限；Y_SCALE_NUM为可展示的刻度创数量，要算上刻度值的0
            scaleText = "${(maxY / Y_SCALE_NUM) * i}"
        } else {
            scaleText = "$i" // 在Y轴的第一个点刻度为0
        }
        canvas.save()
        // Flips y back for this label only, cancelling the chart's flip so the text is not upside
        // down; the inner save and restore keep the flip from carrying into the next label.
        canvas.scale(1f, -1f) // 文字翻正显示
        linePaint.getTextBounds(scaleText, 0, scaleText.length, rect)
        // Right-aligns every label: x = −width − 42 px puts each text's right edge 42 px left of
        // the origin whatever its length. Example: a 20 px wide label starts at −62 px.
        canvas.nativeCanvas.drawText(
            scaleText,
            -rect.width().toFloat() - 42f, // X轴
            (rect.height().toFloat() / 2) - 10f, // Y轴
            linePaint
        )
        canvas.restore()
    }
    canvas.restore()
}

/**
 * Draws four horizontal lines of equal length at heights 0, 30, 60 and 90dp above the origin.
 * Length is canvas width − margin − 80 px; at density 3 a 310dp canvas with a 10dp margin gives
 * 930 − 30 − 80 = 820 px.
 */
private fun DrawScope.drawXLine(
    x_scaleWidth: Float, // 每个刻度宽度
    marginToLeft: Float, // 绘图原点与左侧留白宽度
    canvas: Canvas
) {
    val paint = androidx.compose.ui.graphics.Paint().apply {
        strokeWidth = 1.dp.toPx()
        style = PaintingStyle.Stroke
        color = Color(57, 75, 86, 255)
    }
    // The canvas has been translated 35dp right, so this length also decides how far past that
    // offset the lines reach.
    val length = size.width - marginToLeft - 80f
    // 绘制0刻度线
    val line_zero = androidx.compose.ui.graphics.Path().apply {
        // With no moveTo the path starts at (0, 0), so the line begins at the origin.
        lineTo(length, 0f)
    }
    canvas.drawPath(line_zero, paint) // 绘制底部 0刻度线

    // 绘制其余刻度线
    canvas.save()
    // Each pass moves up 30dp more before drawing, so the three copies land at 30, 60 and 90dp;
    // the restore puts the canvas back for the Y labels.
    for (i in 0 until 3) {
        canvas.translate(0f, 30.dp.toPx())
        canvas.drawPath(line_zero, paint)
    }
    canvas.restore()
}

/**
 * Builds one figure cell whose label, marker, number and unit are picked by viewType: 1
 * improvement, 2 latency, 3 packet loss. Any other type shows an empty label with "0%".
 */
@Composable
fun RowScope.SpeedTestItemView(viewType: Int) {
    val model: AccViewModel = viewModel()
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Row(
            verticalAlignment = Alignment.Bottom
        ) {
            Text(
                text = when (viewType) {
                    1 -> "加速提升"
                    2 -> "加速延迟"
                    3 -> "丢包率"
                    else -> ""
                },
                modifier = Modifier.offset(y = 3.dp),
                style = TextStyle(color = Color.Gray, fontSize = 12.sp)
            )
            // Only type 2 gets a visible 6dp blue dot; the other types draw the same size in
            // transparent, so all cells keep the same layout.
            Spacer(
                modifier = Modifier
                    .padding(start = 5.dp)
                    .size(6.dp)
                    .background(
                        when (viewType) {
                            1 -> Color.Transparent
                            2 -> Color.Blue
                            3 -> Color.Transparent
                            else -> Color.Transparent
                        }, RoundedCornerShape(2.dp)
                    )
            )
        }
        Row(
            modifier = Modifier.padding(top = 16.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            Text(
                text = when (viewType) {
                    // Below 300 ms the value is 90 minus a random 2 to 5, giving 85 to 88; at 300
                    // or more it shows 0. random() runs on every recomposition of this cell, so
                    // the number can change each time afterPing updates.
                    1 -> {
                        // Shown improvement only when the accelerated ping is below 300 ms
                        if (model.afterPing.value.toInt() < 300) "${90 - (2..5).random()}"
                        else "0"
                    }
                    // Latency is afterPing converted with toInt() and shown as a whole number.
                    2 -> {
                        "${model.afterPing.value.toInt()}"
                    }
                    3 -> "0"
                    else -> "0"
                },
                style = TextStyle(color = Color.Gray, fontSize = 17.sp),
                modifier = Modifier.padding(end = 4.dp),
                textAlign = TextAlign.End,
            )
            // Unit after the number: "%" for type 1, "ms" for type 2, and "%" for type 3 and any
            // other type, each followed by a 6dp gap.
            when (viewType) {
                1 -> {
                    Text(
                        text = "%",
                        fontSize = 12.sp,
                        color = Color.Gray,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                2 -> {
                    Text(
                        text = "ms",
                        fontSize = 12.sp,
                        color = Color.Gray,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                else -> {
                    Text(
                        text = "%",
                        fontSize = 12.sp,
                        color = Color.Gray,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
            }
        }
    }
}
