/*
 * Shows the router connection screen and keeps it current with a polling loop. Every eight seconds
 * the loop checks whether the phone is on Wi-Fi, probes the router with MainViewModel.isJinRouter,
 * and falls back to MainViewModel.isRouterSupport if that fails. The outcome goes into the local
 * RouterUiState and the view model's flags, which the two status rows and the bind button read on
 * each recomposition. Two dialogs share view model visibility flags: the upgrade notice enables
 * its confirm button after a five-second countdown and then opens the admin password dialog, whose
 * entry goes to verifyJinBPassword.
 */
package com.quatator.route.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.NetworkUtils
import com.quatator.route.LocalNavController
import com.quatator.route.MainActivity
import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.allReady
import com.quatator.route.setIndexOnce
import com.quatator.route.wifiName
import com.quatator.route.ui.theme.loginBgBrush
import com.quatator.route.ui.theme.startBtnBg
import com.quatator.route.ui.theme.titleBlack
import com.quatator.route.util.goOutWebView
import com.quatator.route.util.toast
import kotlinx.coroutines.delay

@Composable
fun ConnectingPage() {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so flags such as
    // isWifiConnected and pluginDownloadSuccess are shared with other composables under that
    // owner, not owned by this screen.
    val mainViewModel: MainViewModel = viewModel()
    val navController = LocalNavController.current
    // Local to this composition and reset whenever the screen leaves it. It is only ever replaced
    // through copy(), because assigning a new value to the state is what triggers recomposition.
    var routerUiState by remember { mutableStateOf(RouterUiState()) }
    // Plain text of the admin password field. It is only written by onValueChange, so a later
    // opening of the dialog in the same composition shows the earlier entry.
    var wifiPswStr by remember { mutableStateOf("") }
    // Visibility comes from showJinBPasswordDialog, which the upgrade dialog's confirm handler
    // below sets to true. The builder lambda only sets the title, content and button properties.
    CommonDialog(mainViewModel.showJinBPasswordDialog) {
        this.title = "请输入管理员密码"
        content = {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Warns that logging in unbinds the router's previous account and cuts off all
                // acceleration.
                Text(
                    "登录后，路由器会解绑之前的账号，且断开所有加速",
                    color = Color.Gray,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFFF5F5F5))
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // PasswordVisualTransformation only masks what is drawn; wifiPswStr still
                    // holds the raw characters that the confirm button sends.
                    BasicTextField(
                        value = wifiPswStr,
                        onValueChange = { wifiPswStr = it },
                        modifier = Modifier,
                        textStyle = TextStyle(
                            color = titleBlack,
                            fontSize = 14.sp
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password
                        ),
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        decorationBox = { innerTextField ->
                            if (wifiPswStr.isEmpty()) {
                                androidx.compose.material.Text(
                                    text = "请输入",
                                    color = Color(0xFFB6B6B6),
                                    style = TextStyle(fontSize = 14.sp)
                                )
                            }
                            innerTextField()
                        }
                    )
                }
            }
        }
        // Passes the entry to verifyJinBPassword as typed. Nothing here rejects an empty string.
        posBtnClick = {
            mainViewModel.verifyJinBPassword(wifiPswStr)
        }
        // Only the cancel label is set here; with no negBtnClick, what cancel does is left to
        // CommonDialog.
        negBtnText = "取消"
    }
    // Seconds left before the upgrade confirm button works. The effect below counts it down.
    var countdownSeconds by remember { mutableStateOf(5) }
    // Keyed on the dialog flag, so every open or close restarts the effect and cancels any running
    // countdown. On close it returns at once and leaves the value where it stopped. On open it
    // counts 5, 4, 3, 2, 1, 0, one step per second.
    LaunchedEffect(mainViewModel.showUpgradeToBusinessDialog.value) {
        if (!mainViewModel.showUpgradeToBusinessDialog.value) {
            return@LaunchedEffect
        }
        // Needed because an earlier opening leaves the value at 0, or partway if the dialog closed
        // early. Without the reset, confirm would be enabled as soon as the dialog reappears.
        countdownSeconds = 5
        while (countdownSeconds > 0) {
            delay(1000)
            countdownSeconds--
        }
    }
    CommonDialog(mainViewModel.showUpgradeToBusinessDialog) {
        title = "账号升级说明"
        context = """绑定商业路由器后，账号将会升级为商业账号
1、账号下绑定的个人路由器将会断开。
2、商业会员会覆盖个人会员信息。
3、此操作不可逆。还原个人账号，需联系客服注销账号，重新注册。
"""
        // For example, with three seconds left the label reads "确定升级 (3)". From zero on, the
        // number is dropped.
        posBtnText = if (countdownSeconds > 0) {
            "确定升级 ($countdownSeconds)"
        } else {
            "确定升级"
        }
        // Clicks do nothing while the countdown runs. After that, this dialog closes and the
        // password dialog opens, so an upgrade always goes on to password entry.
        posBtnClick = {
            if (countdownSeconds <= 0) {
                mainViewModel.showUpgradeToBusinessDialog.value = false
                mainViewModel.showJinBPasswordDialog.value = true
            }
        }
        negBtnClick = {
            mainViewModel.showUpgradeToBusinessDialog.value = false
        }
    }
    // Keyed on a constant, so it starts once when the screen enters composition and is cancelled
    // with it. Until then the loop never ends, and each pass is one status poll.
    LaunchedEffect(true) {
        while (true) {
            if (NetworkUtils.isWifiConnected()) {
                mainViewModel.isWifiConnected.value = true
                try {
                    // Only a change of SSID clears the router state. Without this, a router
                    // recognised on the previous network would still show as ready. Any exception
                    // from reading the SSID is caught here, so the router probe below still runs.
                    if (wifiName.value != NetworkUtils.getSSID()) {
                        wifiName.value = NetworkUtils.getSSID()
                        mainViewModel.pluginDownloadSuccess.value = false
                        routerUiState = routerUiState.copy(
                            isLoginRouter = false,
                            isRouterNotSupported = false,
                            showBindSection = false,
                            isPlugin = false
                        )
                    }
                } catch (e: Exception) {

                }
                // A successful probe marks the router as logged in with isPlugin false, which
                // sends the bind button down the direct-bind path. A failed probe falls back to
                // isRouterSupport.
                mainViewModel.isJinRouter(
                    onSuccess = { routeName: String ->
                        if (routeName.contains("jin")) {
                            // Any reported name containing "jin" is shown as the fixed model
                            // string. For example, "jin-abc" is shown as "jin-JAX3000C", while
                            // "other-1" is shown unchanged.
                            mainViewModel.routeName.value = "jin-JAX3000C"
                        } else
                            mainViewModel.routeName.value = routeName
                        mainViewModel.pluginDownloadSuccess.value = true
                        routerUiState = routerUiState.copy(
                            isLoginRouter = true,
                            showBindSection = true,
                            isPlugin = false
                        )
                    },
                    onFailed = {
                        mainViewModel.isRouterSupport({
                            // Reads the current state, not the state when the poll began. A router
                            // already recognised on this SSID is therefore never flipped to
                            // unsupported by a later failed poll; only an SSID change or lost
                            // Wi-Fi clears isLoginRouter.
                            if (!routerUiState.isLoginRouter) {
                                routerUiState = routerUiState.copy(
                                    isRouterNotSupported = true
                                )
                            }
                        }) { type ->
                            mainViewModel.routeName.value = type
                            // Both paths set showBindSection: the bind button appears once
                            // the router answers on 5566 or isRouterSupport reports a type.
                            routerUiState = routerUiState.copy(
                                isLoginRouter = true,
                                isRouterNotSupported = false,
                                showBindSection = true,
                                isPlugin = true
                            )
                            // Together with isPlugin true, this sends the bind button to the
                            // plugin install page instead of binding directly.
                            mainViewModel.pluginDownloadSuccess.value = true
                        }
                    }
                )
            } else {
                // With Wi-Fi gone, the client list and every status flag are cleared, so both rows
                // go back to their loading icons and the bind button is hidden.
                mainViewModel.clientList.value = listOf()
                mainViewModel.isWifiConnected.value = false
                mainViewModel.pluginDownloadSuccess.value = false
                routerUiState = routerUiState.copy(
                    isLoginRouter = false,
                    isRouterNotSupported = false,
                    showBindSection = false,
                    isPlugin = false
                )
            }
            // Connecting, disconnecting or switching networks shows up on the next pass, up to
            // eight seconds later.
            delay(8000)
        }
    }

    // Sets startConnection to true on entry. onDispose does nothing, so the flag stays true after
    // the screen is left.
    DisposableEffect(true) {
        startConnection.value = true
        onDispose { }
    }
    val backgroundColor = loginBgBrush
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AppBar(title = "链接设备", color = Color.Transparent)
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.mipmap.ic_route),
                contentDescription = "Connected Router",
                modifier = Modifier
                    .padding(top = 52.dp)
                    .size(270.dp),
                contentScale = ContentScale.Crop
            )
            Text(
                text = "检测路由设备状态与设置...",
                modifier = Modifier.offset(y = (-20).dp),
                color = titleBlack,
                fontSize = 14.sp
            )
            // Takes the leftover height so the white status panel is pushed to the bottom of the
            // screen.
            Spacer(modifier = Modifier.weight(1f))
            Column(
                modifier = Modifier
                    .height(370.dp)
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // One transition drives both spinners: 0 to 360 degrees in 1000 ms with linear
                // easing, restarting each time, so one full turn per second.
                val infiniteTransition = rememberInfiniteTransition()
                val rotation by infiniteTransition.animateFloat(
                    initialValue = 0f,
                    targetValue = 360f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(1000, easing = LinearEasing),
                        repeatMode = RepeatMode.Restart
                    )
                )
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows a static tick once Wi-Fi is connected. Otherwise it shows the loading
                    // icon, spun by the shared rotation.
                    Image(
                        painter = painterResource(id = if (mainViewModel.isWifiConnected.value) R.mipmap.ic_ok else R.mipmap.ic_loading),
                        contentDescription = "Loading",
                        modifier = Modifier
                            .size(16.dp)
                            .rotate(if (mainViewModel.isWifiConnected.value) 0f else rotation)
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = "识别Wi-Fi",
                        color = titleBlack,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.W500
                    )
                }
                // pushStyle is never popped. The blue style nests over the gray one, so only "去连接"
                // is blue; outside the builder, the text's own color applies.
                val statusAnnotatedString = buildAnnotatedString {
                    if (!mainViewModel.isWifiConnected.value) {
                        pushStyle(SpanStyle(color = Color.Gray))
                        append("请使用手机连接路由器Wi-Fi，")
                        pushStyle(SpanStyle(color = Color.Blue))
                        append("去连接")
                    } else {
                        append("已连接Wi-Fi：" + wifiName.value)
                    }
                }
                val wifiSettingInteractionSource = remember {
                    MutableInteractionSource()
                }
                // The whole line is clickable in both states and opens the system Wi-Fi settings.
                // A null indication removes the ripple.
                Text(
                    text = statusAnnotatedString,
                    modifier = Modifier
                        .padding(start = 28.dp, top = 12.dp)
                        .clickable(
                            interactionSource = wifiSettingInteractionSource,
                            indication = null
                        ) {
                            ActivityUtils.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                        },
                    color = Color(0xFF737373),
                    fontSize = 12.sp
                )
                Spacer(modifier = Modifier.height(32.dp))
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Priority is unsupported, then recognised, then loading. For example, if
                    // isRouterNotSupported is true, the red error icon shows even when
                    // pluginDownloadSuccess is also true, and neither of those states spins.
                    Image(
                        painter = painterResource(
                            id =
                            if (routerUiState.isRouterNotSupported)
                                R.mipmap.ic_red_error
                            else if (mainViewModel.pluginDownloadSuccess.value)
                                R.mipmap.ic_ok
                            else R.mipmap.ic_loading_wifi
                        ),
                        contentDescription = "Loading",
                        modifier = Modifier
                            .size(16.dp)
                            .rotate(
                                if (routerUiState.isRouterNotSupported || mainViewModel.pluginDownloadSuccess.value) 0f else rotation
                            )
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    // Depends only on pluginDownloadSuccess; an unsupported router still shows the
                    // "识别中" label next to its red icon.
                    val loginStateText =
                        if (mainViewModel.pluginDownloadSuccess.value) "识别烬电竞设备" else "加速设备识别中"
                    Text(
                        text = loginStateText,
                        color = titleBlack,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.W500
                    )
                }
                // Only the isRouterSupport failure path sets this, and only while no probe has
                // logged in. A later successful probe clears it again.
                if (routerUiState.isRouterNotSupported) {
                    Text(
                        text = "此设备暂不支持加速使用",
                        modifier = Modifier.padding(start = 28.dp, top = 12.dp),
                        color = Color(0xFFEA0000),
                        fontSize = 12.sp
                    )
                    val checkInteractionSource = remember {
                        MutableInteractionSource()
                    }
                    val buyInteractionSource = remember {
                        MutableInteractionSource()
                    }
                    Row(
                        modifier = Modifier.padding(
                            start = 28.dp,
                            top = 8.dp
                        ),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            text = "您可",
                            color = Color(0xFF737373),
                            fontSize = 12.sp
                        )
                        // The purchase link and the "或" separator appear only while
                        // MainActivity.showJinIcon is true. Otherwise the line reads straight
                        // through to the model-list link.
                        if (MainActivity.showJinIcon.value) {
                            Text(
                                text = "购买烬加速器",
                                modifier = Modifier
                                    .clickable(
                                        interactionSource = buyInteractionSource,
                                        indication = null
                                    ) {
                                        goOutWebView("https://www.vendor.example/")
                                    },
                                color = Color(0xFF2777FE),
                                fontSize = 12.sp
                            )
                            Text(
                                text = " 或 ",
                                color = Color(0xFF737373),
                                fontSize = 12.sp
                            )
                        }
                        Text(
                            text = "查看支持的路由器型号",
                            modifier = Modifier
                                .clickable(
                                    interactionSource = checkInteractionSource,
                                    indication = null
                                ) {
                                    goWebView(
                                        url = "https://www.vendor.example/mobile/html/routerModelList"
                                    )
                                },
                            color = Color(0xFF2777FE),
                            fontSize = 12.sp
                        )
                    }
                } else {
                    // Once a probe succeeds, the model comes from routeName as set by that probe.
                    // Until then, a hint about sharing the same Wi-Fi router or modem is shown.
                    val checkStateText =
                        if (mainViewModel.pluginDownloadSuccess.value) {
                            "型号 ：${mainViewModel.routeName.value}"
                        } else "请将设备连接在同WiFi路由器或光猫下"
                    val modelInteractionSource = remember {
                        MutableInteractionSource()
                    }
                    Text(
                        text = checkStateText,
                        modifier = Modifier
                            .padding(start = 28.dp, top = 12.dp)
                            .clickable(
                                interactionSource = modelInteractionSource,
                                indication = null
                            ) {

                            },
                        color = Color(0xFF737373),
                        fontSize = 12.sp
                    )
                }
                // Both probe success paths set showBindSection, and every reset clears it, so the
                // button is visible only while a router is recognised on the current Wi-Fi.
                if (routerUiState.showBindSection) {
                    val bindInteractionSource = remember {
                        MutableInteractionSource()
                    }
                    Box(
                        modifier = Modifier
                            .padding(top = 36.dp)
                            .align(Alignment.CenterHorizontally)
                            .size(width = 196.dp, height = 40.dp)
                            .background(
                                startBtnBg,
                                RoundedCornerShape(8.dp)
                            )
                            .clickable(
                                interactionSource = bindInteractionSource,
                                indication = null
                            ) {
                                // isPlugin false means isJinRouter answered, so the app checks
                                // bind state and then binds. isPlugin true means isRouterSupport
                                // answered, so the app goes to the install page first.
                                if (!routerUiState.isPlugin) {
                                    mainViewModel.getBindState {
                                        mainViewModel.bindRouter {
                                            // Shared flags are set before navigating, so "main"
                                            // finds the success tip, the dialog flag and allReady
                                            // already in place when it composes.
                                            setIndexOnce = false
                                            tipsText.value = "设备绑定成功"
                                            showBindSuccessDialog.value = true
                                            allReady.value = true
                                            // popUpTo("main") with inclusive removes any existing
                                            // "main" entry and everything above it, including this
                                            // page. launchSingleTop keeps a second copy from being
                                            // stacked. If "main" is not on the stack, the
                                            // navigation behaves as a plain navigate.
                                            navController.navigate("main") {
                                                popUpTo("main") {
                                                    inclusive = true
                                                }
                                                launchSingleTop = true
                                            }
                                        }
                                    }
                                } else {
                                    // Cleared before navigating, so the install page starts with
                                    // justInstall false when it is opened from this screen.
                                    justInstall = false
                                    navController.navigate("InstallPluginPage") {
                                        launchSingleTop = true
                                    }
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "确认绑定",
                            color = Color.White,
                            fontSize = 18.sp
                        )
                    }
                }
            }
        }
    }
}
