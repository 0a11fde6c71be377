/*
 * Runs a three-step screen that collects router admin credentials, asks MainViewModel to download
 * and install the plugin, and then either goes straight to the main route or binds the router
 * first. A remembered step value picks the view: 1 is the form, 2 a spinning progress image, and 3
 * a failure view with a manual-install link and a retry button. Pressing the form's button moves
 * to step 2 and starts downloadPlugin. Its failure callback clears the fields and jumps to 3, and
 * its success callback runs afterPluginDownloaded. The credential and step states are passed to
 * the helpers by reference, so their later callbacks write back into this page's state.
 */
package com.quatator.route.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Text as MaterialText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.quatator.route.LocalNavController
import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.allReady
import com.quatator.route.setIndexOnce
import com.quatator.route.ui.theme.loginBgBrush
import com.quatator.route.ui.theme.startBtnBg
import com.quatator.route.util.logD
import com.quatator.route.util.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

val InstallPluginRouterName = mutableStateOf("")
/**
 * Read only in afterPluginDownloaded. When true, a finished download goes straight to the main
 * route with a success toast, with no getBindState or bindRouter call. When false, binding runs
 * first.
 */
var justInstall = false

@Composable
fun InstallPluginPage() {
    val model: MainViewModel = viewModel()
    val navController = LocalNavController.current

    // Held by remember and not saved, so it starts at 1 each time the page enters composition. The
    // when below has no else branch, so any value outside 1 to 3 renders nothing under the app
    // bar.
    val step = remember { mutableStateOf(1) }
    val pluginDownloadSuccess = model.pluginDownloadSuccess.value
    LaunchedEffect(pluginDownloadSuccess) {
    }

    // Both fields are kept only in memory and are cleared on each failure and on retry, but not on
    // success. The success path reads username.value in bindRouterAfterDownload, so clearing it
    // earlier would send an empty name to bindRouter.
    var username = remember { mutableStateOf("") }
    var password = remember { mutableStateOf("") }
    val keywordKeyboardController = LocalSoftwareKeyboardController.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(brush = loginBgBrush)
    ) {
        // The transparent bar lets the loginBgBrush background of the enclosing column show
        // through.
        AppBar("安装路由器插件", Color.Transparent)
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            when (step.value) {
                1 -> {
                    Image(
                        painterResource(R.mipmap.ic_install_page_top),
                        contentDescription = "",
                        modifier = Modifier
                            .padding(top = 54.dp)
                            .size(60.dp)
                    )
                    Text(
                        "请输入路由器管理员账号和密码",
                        modifier = Modifier.padding(top = 12.dp),
                        color = Color(0xFF333333),
                        fontSize = 16.sp
                    )
                    Text(
                        "即登录路由器管理后台的账号信息。信息仅用于安装插件，不会记录。若遗忘可在路由器机身查看，或询问路由器客服进行处理",
                        modifier = Modifier.padding(top = 12.dp),
                        color = Color(0xFF737373),
                        fontSize = 12.sp
                    )
                    Row(
                        modifier = Modifier
                            .padding(top = 30.dp)
                            .fillMaxWidth()
                            .height(44.dp)
                            .background(Color(0xFFF5F5F5), RoundedCornerShape(8.dp)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The Search IME action only hides the keyboard. It does not press the
                        // button below, so the user still has to tap it.
                        BasicTextField(
                            value = username.value,
                            onValueChange = {
                                username.value = it
                            },
                            modifier = Modifier
                                .padding(vertical = 0.dp, horizontal = 10.dp)
                                .weight(1f),
                            textStyle = TextStyle(color = Color(0xFF333333), fontSize = 16.sp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { keywordKeyboardController?.hide() }),
                            singleLine = true,
                            decorationBox = { innerTextField ->
                                if (username.value.isEmpty() || username.value.isBlank()) {
                                    // The hint is drawn under the inner text field whenever the
                                    // value is empty or whitespace only; three spaces, for
                                    // example, still show it.
                                    MaterialText(text = "用户名", color = Color(0xFFB6B6B6), style = TextStyle(fontSize = 16.sp))
                                }
                                innerTextField()
                            },
                        )
                    }
                    Row(
                        modifier = Modifier
                            .padding(top = 16.dp)
                            .fillMaxWidth()
                            .height(44.dp)
                            .background(Color(0xFFF5F5F5), RoundedCornerShape(8.dp)),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        BasicTextField(
                            value = password.value,
                            onValueChange = {
                                password.value = it
                            },
                            modifier = Modifier
                                .padding(vertical = 0.dp, horizontal = 10.dp)
                                .weight(1f),
                            textStyle = TextStyle(color = Color(0xFF333333), fontSize = 16.sp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { keywordKeyboardController?.hide() }),
                            singleLine = true,
                            decorationBox = { innerTextField ->
                                if (password.value.isEmpty() || password.value.isBlank()) {
                                    MaterialText(text = "密码", color = Color(0xFFB6B6B6), style = TextStyle(fontSize = 16.sp))
                                }
                                innerTextField()
                            },
                        )
                    }
                    // The weighted spacer takes the leftover height, which pushes the button to
                    // the bottom of the column above its 78dp bottom padding.
                    Spacer(modifier = Modifier.weight(1f))
                    val scope = rememberCoroutineScope()
                    val interactionSource = remember { MutableInteractionSource() }
                    // The clickable has indication set to null, so there is no ripple, and a tap
                    // does nothing until both fields are non-empty.
                    Box(
                        modifier = Modifier.padding(bottom = 78.dp)
                            .padding(horizontal = 42.dp)
                            .align(Alignment.CenterHorizontally)
                            .fillMaxWidth()
                            .height(44.dp)
                            .background((startBtnBg), RoundedCornerShape(8.dp))
                            .clickable(interactionSource = interactionSource, indication = null, onClick = {
                                if (username.value.isNotEmpty() && password.value.isNotEmpty()) {
                                    // Moves to the progress view before downloadPlugin is called,
                                    // so the spinner shows while the request runs. The check uses
                                    // isNotEmpty, so a value made only of spaces counts as filled.
                                    step.value++
                                    model.downloadPlugin(username.value, password.value, {
                                        // Failure callback: it empties both fields so the form is
                                        // blank on return, shows a toast, and switches to view 3.
                                        username.value = ""
                                        password.value = ""
                                        "安装失败".toast()
                                        step.value = 3
                                    }) {
                                        // Success callback. The same MutableState objects are
                                        // passed along, so the bind step can read the username and
                                        // report a failure into this page.
                                        afterPluginDownloaded(model, navController, username, password, step)
                                    }
                                }
                            }), contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "下一步",
                            fontSize = 16.sp,
                            color = Color(0xFFFFFFFF)
                        )
                    }
                }
                // View 2 has no controls. It is left only when a failure callback sets step to 3,
                // or when a success path navigates away to main.
                2 -> {
                    val infiniteTransition = rememberInfiniteTransition()

                    // Animates linearly from 0 to 360 over 2000 ms with Restart, so the ring makes
                    // one turn every 2 s, for example 90 degrees at 500 ms. The jump from 360 back
                    // to 0 is invisible because both are the same orientation.
                    val angle: State<Float> = infiniteTransition.animateFloat(
                        initialValue = 0F,
                        targetValue = 360F,
                        animationSpec = infiniteRepeatable(animation = tween(2_000, easing = LinearEasing), repeatMode = RepeatMode.Restart)
                    )
                    Box(
                        modifier = Modifier
                            .padding(top = 52.dp, bottom = 40.dp)
                            .size(224.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(painterResource(R.mipmap.ic_install_router), contentDescription = "", modifier = Modifier.size(224.dp), contentScale = ContentScale.Crop)
                        // Drawn after the router image, so the rotating ring sits on top. Both
                        // images are 224dp and centred, so they stay aligned while the ring turns.
                        Image(painterResource(R.mipmap.ic_install_circle), contentDescription = "", modifier = Modifier
                            .size(224.dp)
                            .rotate(angle.value), contentScale = ContentScale.Crop)
                    }
                    Text(
                        text = "插件安装中",
                        color = Color(0xFF333333),
                        fontSize = 14.sp
                    )
                }
                3 -> {
                    Image(
                        painter = painterResource(R.mipmap.ic_download_plugin_error),
                        contentDescription = "",
                        modifier = Modifier
                            .padding(top = 42.dp, bottom = 30.dp)
                            .size(100.dp, 100.dp),
                        contentScale = ContentScale.Crop
                    )
                    Text(
                        text = "插件安装失败",
                        color = Color(0xFF333333),
                        fontSize = 16.sp
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Only the blue link text carries the annotation. The plain lead-in is 19
                    // characters including its trailing space, so offsets 0 to 18 have no
                    // annotation and offsets 19 to 22 carry the link target.
                    val string = buildAnnotatedString {
                        append("请确保路由器网络畅通后重新尝试或尝试 ")
                        pushStringAnnotation("tag", "https://router-help.example/html/error-agreement.html")
                        withStyle(SpanStyle(color = Color(0xFF2777FE))) {
                            append("手动安装")
                        }
                        pop()
                    }
                    // onClick receives the tapped character offset. A zero-width query at that
                    // offset returns the annotation covering it. A tap at offset 5 finds none and
                    // does nothing, while a tap at offset 20 opens the target through goWebView.
                    // An annotation with an empty item is skipped.
                    ClickableText(text = string,
                        modifier = Modifier.wrapContentWidth(),
                        style = TextStyle(color = Color(0xFF737373), fontSize = 12.sp),
                        onClick = {
                            "offset ： $it".logD()
                            string.getStringAnnotations(start = it, end = it)
                                .firstOrNull()?.let { clickedLink ->
                                    if (clickedLink.item.isNotEmpty()) {
                                        goWebView(navController, clickedLink.item)
                                    }
                                }
                        })
                    Spacer(modifier = Modifier.weight(1f))
                    // This is a separate interaction source for the retry button; step 1 declares
                    // its own inside its branch.
                    val interactionSource = remember { MutableInteractionSource() }
                    // Retry only empties the fields and returns to step 1. It does not call
                    // downloadPlugin again, so the credentials must be typed again.
                    Box(
                        modifier = Modifier.padding(bottom = 78.dp)
                            .padding(horizontal = 42.dp)
                            .align(Alignment.CenterHorizontally)
                            .fillMaxWidth()
                            .height(44.dp)
                            .background((startBtnBg), RoundedCornerShape(8.dp))
                            .clickable(interactionSource = interactionSource, indication = null, onClick = {
                                username.value = ""
                                password.value = ""
                                step.value = 1
                            }), contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "重试",
                            fontSize = 16.sp,
                            color = Color(0xFFFFFFFF)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Chooses the path after a download by reading justInstall. When true, the main route is shown
 * with a success toast. Otherwise getBindState is called with null and 5_000, and
 * bindRouterAfterDownload runs in its trailing lambda.
 */
private fun afterPluginDownloaded(
    model: MainViewModel,
    navController: NavHostController,
    username: MutableState<String>,
    password: MutableState<String>,
    step: MutableState<Int>,
) {
    if (justInstall) {
        // MainScope with Dispatchers.Main runs the toast and the navigation on the main thread,
        // whichever thread invoked the success callback.
        MainScope().launch(Dispatchers.Main) {
            "安装成功".toast()
            // If a main entry is on the back stack, popUpTo main with inclusive removes it and
            // everything above it, including this page, before a new main entry is pushed.
            // launchSingleTop prevents a duplicate main on top.
            navController.navigate("main") {
                launchSingleTop = true
                popUpTo("main") {
                    inclusive = true
                }
            }
        }
    } else {
        model.getBindState(null, 5_000) {
            bindRouterAfterDownload(model, username, password, step, navController)
        }
    }
}

/**
 * Binds with the username typed in step 1, which is still set because only the failure paths clear
 * it. On failure it does what a download failure does: toast, clear both fields, and show view 3.
 */
private fun bindRouterAfterDownload(
    model: MainViewModel,
    username: MutableState<String>,
    password: MutableState<String>,
    step: MutableState<Int>,
    navController: NavHostController,
) {
    model.bindRouter(500, false, false, username.value, {
        "绑定失败".toast()
        username.value = ""
        password.value = ""
        step.value = 3
    }) {
        // On success it sets the shared values before navigating, so they are already in place
        // when the main route is composed. It resets setIndexOnce, fills the tip text, raises the
        // bind-success dialog flag and sets allReady. It then navigates to main the same way as
        // the justInstall path.
        setIndexOnce = false
        tipsText.value = "设备绑定成功"
        showBindSuccessDialog.value = true
        allReady.value = true
        navController.navigate("main") {
            launchSingleTop = true
            popUpTo("main") {
                inclusive = true
            }
        }
    }
}
