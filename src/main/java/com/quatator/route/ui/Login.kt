/*
 * Renders the phone login screen and the password reset screen, and hosts the picture captcha page
 * in a WebView overlay. Text fields write straight into LoginViewModel state, and buttons call
 * sendCode, login or sendLogoutCode. The view model's send-code and login flows are collected back
 * to drive button captions, toasts and navigation. The captcha page reports back through JsBridge
 * callbacks that set flags on the same view model. On the login screen, sending a code and logging
 * in both wait until isAgree is true. The top-level picCheckWebView holds the login captcha
 * WebView so its close callback can destroy it.
 */
package com.quatator.route.ui

import android.webkit.WebView
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatator.route.LocalNavController
import com.quatator.route.LoginState
import com.quatator.route.LoginViewModel
import com.quatator.route.R
import com.quatator.route.SendCodeState
import com.quatator.route.ui.theme.grayB6
import com.quatator.route.ui.theme.loginBgBrush
import com.quatator.route.ui.theme.startBtnBg
import com.quatator.route.ui.theme.startBtnUnClickBg
import com.quatator.route.ui.theme.titleBlack
import com.quatator.route.util.JumpTo
import com.quatator.route.util.logD
import com.quatator.route.util.toast
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.viewinterop.AndroidView
import com.google.gson.Gson
import com.quatator.route.mode.PicCheckData
import com.quatator.route.util.JsBridge
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Page hosting the picture captcha check.
const val picCheckUrl = "https://www.captcha-host.example/html/tencent-verification.html"

/**
 * Login and registration page. It has a phone or account field, a code or password field whose
 * trailing controls depend on isPwdLogin, a login button and an agreement line. The captcha
 * overlay is stacked on top of all of these. Every value shown is read from LoginViewModel on each
 * recomposition, so a change to any of its state objects redraws the page.
 */
@Composable
fun LoginScreen() {
    // viewModel() with no key returns the instance held by the current ViewModelStoreOwner.
    // PicCheckView, PicCheckWebView and DestroyPicCheckWebView make the same call, so under the
    // same owner they all share this view model's flags and inputs.
    val loginViewModel: LoginViewModel = viewModel()
    val navController = LocalNavController.current
    // Reading .value here means the if-branches below run inside composition each time the
    // collected state changes. They are not event callbacks.
    val sendCodeState = loginViewModel._sendCodeState.collectAsState().value

    // The Error branch raises a toast with the exception text and calls initSendCode in the same
    // composition pass.
    if (sendCodeState is SendCodeState.Error) {
        Toast.makeText(LocalContext.current, sendCodeState.exception, Toast.LENGTH_SHORT).show()
        loginViewModel.initSendCode()
    }
    // Start is the only state that hides the picture check page. Start is not reset here, and the
    // code button shows its default caption in this state. Its toast shows once each time the
    // state becomes Start.
    if (sendCodeState is SendCodeState.Start) {
        // Setting this flag during composition removes PicCheckView at the bottom of the Box. Its
        // AndroidView is then disposed.
        loginViewModel.hidePicWebView.value = true
        val context = LocalContext.current
        // LocalContext is read outside the effect because composition locals can only be read in a
        // composable scope, not inside the launched coroutine.
        LaunchedEffect(sendCodeState) { Toast.makeText(context, "发送成功！", Toast.LENGTH_SHORT).show() }
    }
    // loginState is read here and again as the key of the effect below. A new value cancels the
    // running effect block and starts it again with the new state.
    val loginState = loginViewModel.loginState.collectAsState().value
    // Both handled branches write Init back. This lets a later result equal to the previous one
    // still change the key and run the block again. For example, Success → Init → Success runs the
    // Success branch twice.
    LaunchedEffect(key1 = loginState) {
        when (loginState) {
            is LoginState.Success -> {
                // The pop and the reset only happen while the current destination route is exactly
                // "LoginScreen". Under any other route the state stays Success and the block does
                // nothing more.
                if (navController.currentDestination?.route == "LoginScreen") {
                    toast("登录成功！")
                    // The Success toast is shown before the pop. The reset to Init comes after the
                    // pop so the effect does not act on the same Success twice.
                    navController.popBackStack()
                    loginViewModel.loginState.value = LoginState.Init
                }
            }
            is LoginState.Error -> {
                // An error only resets the state. This effect shows no message for it.
                loginViewModel.loginState.value = LoginState.Init
            }
            else -> {}
        }
    }

    // The Box stacks its children, and later children draw over earlier ones. PicCheckView is
    // added after the page Column, so the captcha overlay covers the page.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(loginBgBrush),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The app bar has an empty title, a transparent color and an empty trailing lambda.
            AppBar(title = "", Color.Transparent) {}
            // weight(1f) makes this column take the height left under the app bar inside the
            // full-size outer Column.
            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp)
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Image(
                    painter = painterResource(id = R.mipmap.ic_login_top),
                    contentDescription = "",
                    modifier = Modifier
                        .padding(top = 26.dp)
                        .size(113.dp, 70.dp),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.height(62.dp))
                // This flag is true while the phone field has focus. It sets the color of the 1 dp
                // underline drawn after the Row.
                val inputPhoneBorder = remember { mutableStateOf(false) }
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The "+86 " prefix only shows in code-login mode. In password mode the same
                    // field holds an account and has no prefix.
                    if (!loginViewModel.isPwdLogin.value)
                        Text(
                            text = "+86 ",
                            modifier = Modifier.height(32.dp),
                            color = titleBlack,
                            fontSize = 16.sp,
                            textAlign = TextAlign.Start,
                            lineHeight = 16.sp,
                        )
                    // The filter rejects a whole edit if the result is longer than 11 characters
                    // or contains any non-digit. The old value is then kept. For example, pasting
                    // "138-0013" is dropped entirely, not trimmed to "1380013". The rule applies
                    // in password mode too, even though that mode uses an unspecified keyboard.
                    BasicTextField(
                        value = loginViewModel.inputPhone.value,
                        onValueChange = { value ->
                            if (value.length > 11) return@BasicTextField
                            if (value.any { !it.isDigit() }) return@BasicTextField
                            loginViewModel.inputPhone.value = value
                        },
                        modifier = Modifier
                            .height(32.dp)
                            .weight(1f)
                            .onFocusChanged {
                                // hasFocus also covers focus held by a child, so the underline
                                // turns blue in either case.
                                if (it.isFocused || it.hasFocus) {
                                    inputPhoneBorder.value = true
                                } else {
                                    inputPhoneBorder.value = false
                                }
                            },
                        textStyle = TextStyle(
                            color = titleBlack,
                            fontSize = 16.sp,
                            textAlign = TextAlign.Start,
                            lineHeight = 16.sp,
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = if (loginViewModel.isPwdLogin.value) KeyboardType.Unspecified else KeyboardType.Number
                        ),
                        decorationBox = { innerTextField ->
                            Box(
                                modifier = Modifier
                                    .padding(bottom = 12.dp)
                                    .height(32.dp)
                                    .fillMaxWidth(),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // The placeholder text depends on the mode: account in password
                                // mode, phone number in code mode. It is only drawn while the
                                // input is empty.
                                if (loginViewModel.inputPhone.value.isEmpty()) {
                                    Text(
                                        text = if (loginViewModel.isPwdLogin.value) "请输入您的账号 " else "请输入手机号",
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(20.dp),
                                        color = grayB6,
                                        fontSize = 16.sp,
                                        textAlign = TextAlign.Start,
                                        lineHeight = 16.sp,
                                    )
                                }
                                // The clear icon only shows once there is text. It sits at
                                // CenterEnd, and tapping it empties inputPhone. A null indication
                                // gives no ripple on tap.
                                if (loginViewModel.inputPhone.value.isNotEmpty()) {
                                    Image(
                                        painter = painterResource(id = R.mipmap.ic_close),
                                        contentDescription = "",
                                        modifier = Modifier
                                            .size(16.dp)
                                            .align(Alignment.CenterEnd)
                                            .clickable(
                                                interactionSource = remember { MutableInteractionSource() },
                                                indication = null,
                                                onClick = { loginViewModel.inputPhone.value = "" }
                                            )
                                    )
                                }
                                // innerTextField is placed last, so the typed text draws over the
                                // placeholder at TopStart.
                                innerTextField()
                            }
                        }
                    )
                }
                // The underline is blue (0xFF2777FE) while the phone field is focused and light
                // gray otherwise.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(
                            color = Color(if (inputPhoneBorder.value) 0xFF2777FE else 0xFFD8D8D8)
                        )
                )
                Spacer(modifier = Modifier.height(42.dp))
                // This flag tracks focus on the second field and sets the color of the underline
                // drawn after that field.
                val inputPwdBorder = remember { mutableStateOf(false) }
                // passwordVisible = true shows plain text. It starts false, so
                // input starts masked, and that includes the verification code in code mode.
                val passwordVisible = remember { mutableStateOf(false) }
                // This one field holds the verification code in code mode and the password in
                // password mode. Both share inputCode and the same filter: at most 6 characters,
                // digits only. For example, typing a seventh digit after "123456" is ignored, and
                // so is any letter.
                BasicTextField(
                    value = loginViewModel.inputCode.value,
                    onValueChange = { value ->
                        if (value.length > 6) return@BasicTextField
                        if (value.any { !it.isDigit() }) return@BasicTextField
                        loginViewModel.inputCode.value = value
                    },
                    modifier = Modifier
                        .height(40.dp)
                        .fillMaxWidth()
                        .onFocusChanged {
                            if (it.isFocused || it.hasFocus) {
                                inputPwdBorder.value = true
                            } else {
                                inputPwdBorder.value = false
                            }
                        },
                    textStyle = TextStyle(
                        color = titleBlack,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Start,
                        lineHeight = 16.sp,
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Phone,
                    ),
                    visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                    decorationBox = { innerTextField ->
                        Box(
                            modifier = Modifier
                                .padding(bottom = 12.dp)
                                .height(32.dp)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The placeholder asks for a password or a verification code depending
                            // on isPwdLogin. It is only drawn while inputCode is empty.
                            if (loginViewModel.inputCode.value.isEmpty()) {
                                Text(
                                    text = if (loginViewModel.isPwdLogin.value) "请输入密码" else "请输入验证码",
                                    modifier = Modifier
                                        .align(Alignment.CenterStart)
                                        .height(20.dp),
                                    color = grayB6,
                                    fontSize = 16.sp,
                                    textAlign = TextAlign.Start,
                                    lineHeight = 16.sp,
                                )
                            }
                            // The trailing controls sit at CenterEnd of the decoration box, over
                            // the right end of the text area. In password mode they are the
                            // visibility toggle and the reset link. In code mode they are the
                            // send-code button.
                            Row(
                                modifier = Modifier
                                    .align(Alignment.CenterEnd)
                                    .height(32.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Password mode offers a show/hide toggle and a link to
                                // ResetPwdScreen in place of a send-code button.
                                if (loginViewModel.isPwdLogin.value) {
                                    if (loginViewModel.inputCode.value.isNotEmpty()) {
                                        // The eye icon only appears once a password has been
                                        // typed. Tapping it flips passwordVisible, which switches
                                        // visualTransformation between None and masking. The icon
                                        // resource swaps to match.
                                        Image(
                                            painter = painterResource(id = if (passwordVisible.value) R.mipmap.ic_hide_pwd else R.mipmap.ic_show_pwd),
                                            contentDescription = "",
                                            modifier = Modifier
                                                .size(15.dp)
                                                .clickable(
                                                    interactionSource = remember { MutableInteractionSource() },
                                                    indication = null,
                                                    onClick = {
                                                        passwordVisible.value = !passwordVisible.value
                                                    }
                                                )
                                        )
                                    }
                                    // The reset link calls JumpTo with the route name
                                    // "ResetPwdScreen". It does no check on the inputs.
                                    Text(
                                        text = "忘记密码？",
                                        modifier = Modifier
                                            .padding(start = 15.dp)
                                            .clickable(
                                                interactionSource = remember { MutableInteractionSource() },
                                                indication = null,
                                                onClick = {
                                                    JumpTo("ResetPwdScreen")
                                                }
                                            ),
                                        color = Color(0xFF2777FE),
                                        fontSize = 12.sp,
                                        textAlign = TextAlign.Start,
                                        lineHeight = 16.sp,
                                    )
                                } else {
                                    // This maps the send-code state to the button caption. Start
                                    // has no case, so it falls to else and shows the default
                                    // caption. Success shows its countdown; for example, downTime
                                    // 30 gives "30后可重新获取 ".
                                    val codeCaption = when (sendCodeState) {
                                        is SendCodeState.Init -> "获取验证码"
                                        is SendCodeState.Success -> "${sendCodeState.downTime}后可重新获取 "
                                        is SendCodeState.Finish,
                                        is SendCodeState.Error,
                                        is SendCodeState.Sending -> "重新获取"
                                        else -> "获取验证码"
                                    }
                                    // The style depends on whether the caption contains "获取验证码".
                                    // Only the Init caption and the else caption contain it. So
                                    // Init and Start get a blue border on a near-white background.
                                    // Success, Finish, Error and Sending all get the gray style,
                                    // even though Finish and Error still respond to taps.
                                    Box(
                                        modifier = Modifier
                                            .height(32.dp)
                                            .border(
                                                width = 1.dp,
                                                color = if (codeCaption.contains("获取验证码")) Color(
                                                    0xFF2777FE
                                                ) else Color(0xFFEEEEEE),
                                                shape = RoundedCornerShape(6.dp)
                                            )
                                            .background(color = if (codeCaption.contains("获取验证码")) Color(0xFFFBFBFB) else Color(
                                                0xFFEEEEEE
                                            )
                                            )
                                            .padding(horizontal = 16.dp)
                                            .clickable(
                                                interactionSource = remember { MutableInteractionSource() },
                                                indication = null,
                                                onClick = {
                                                    if (!loginViewModel.isAgree.value) {
                                                        // Without agreement, the tap only opens the
                                                        // agreement dialog and stores a follow-up action. No
                                                        // code is sent yet.
                                                        showAgreeServiceDialog.value = true
                                                        // The stored action marks the agreement as accepted
                                                        // and then sends a code. It dispatches on
                                                        // sendCodeState as captured when this lambda was
                                                        // built, not on the state at the moment the action
                                                        // runs.
                                                        agreeAction = {
                                                            loginViewModel.isAgree.value = true
                                                            when (sendCodeState) {
                                                                is SendCodeState.Init -> {
                                                                    loginViewModel.sendCode()
                                                                }
                                                                is SendCodeState.Success -> {
                                                                }
                                                                is SendCodeState.Finish -> {
                                                                    loginViewModel.sendCode()
                                                                }
                                                                is SendCodeState.Error -> {
                                                                    loginViewModel.sendCode()
                                                                }
                                                                is SendCodeState.Sending -> {
                                                                }
                                                                else -> {}
                                                            }
                                                        }
                                                        // Returning here keeps an unagreed tap from also
                                                        // reaching the dispatch below.
                                                        return@clickable
                                                    }
                                                    when (sendCodeState) {
                                                        is SendCodeState.Init -> {
                                                            // A new code is requested only from Init, Finish or
                                                            // Error. Taps during Success (countdown running),
                                                            // Sending, or any other state such as Start do
                                                            // nothing.
                                                            loginViewModel.sendCode()
                                                        }
                                                        is SendCodeState.Success -> {
                                                        }
                                                        is SendCodeState.Finish -> {
                                                            loginViewModel.sendCode()
                                                        }
                                                        is SendCodeState.Error -> {
                                                            loginViewModel.sendCode()
                                                        }
                                                        is SendCodeState.Sending -> {
                                                        }
                                                        else -> {}
                                                    }
                                                }
                                            ),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        // The caption color follows the same contains-"获取验证码" rule
                                        // as the border and background: blue for the default
                                        // caption, gray otherwise.
                                        Text(
                                            text = codeCaption,
                                            color = if (codeCaption.contains("获取验证码")) Color(0xFF2777FE)
                                            else Color(0xFFB6B6B6),
                                            fontSize = 14.sp,
                                            textAlign = TextAlign.Center,
                                            lineHeight = 14.sp
                                        )
                                    }
                                }
                            }
                            // The typed text is placed after the trailing Row, so it draws over
                            // it. The Row still sits at the right end of the field.
                            innerTextField()
                        }
                    }
                )
                // The underline is blue while the code/password field is focused and light gray
                // otherwise.
                Spacer(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(color = Color(if (inputPwdBorder.value) 0xFF2777FE else 0xFFD8D8D8))
                )
                Spacer(modifier = Modifier.height(64.dp))
                // One shape object is used for both the background and the Button shape. This
                // keeps the gradient fill and the button outline on the same rounded corners.
                val startButtonShape = RoundedCornerShape(8.dp)
                // The button is always enabled. An empty phone or code input makes the tap return
                // silently, and the background switches to startBtnUnClickBg so the button looks
                // inactive in that case.
                Button(
                    onClick = {
                        if (loginViewModel.inputPhone.value.isEmpty()) return@Button
                        if (loginViewModel.inputCode.value.isEmpty()) return@Button
                        if (loginViewModel.isAgree.value) {
                            // With agreement already given, login is started at once. The result
                            // comes back through loginState and is handled by the LaunchedEffect
                            // above.
                            loginViewModel.login(navController)
                        } else {
                            // Without agreement, the dialog opens and login is deferred into
                            // agreeAction. That action sets isAgree before calling login, so a
                            // later tap goes straight through.
                            showAgreeServiceDialog.value = true
                            agreeAction = {
                                loginViewModel.isAgree.value = true
                                loginViewModel.login(navController)
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .background(
                            if (loginViewModel.inputPhone.value.isEmpty()
                                || loginViewModel.inputCode.value.isEmpty()
                            ) startBtnUnClickBg else startBtnBg,
                            startButtonShape
                        ),
                    shape = startButtonShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent
                    ),
                    content = {
                        Text(
                            text = "登录/注册",
                            color = Color.White,
                            fontSize = 16.sp,
                            textAlign = TextAlign.Start,
                            lineHeight = 16.sp
                        )
                    }
                )
                Spacer(modifier = Modifier.height(24.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The checkbox image toggles isAgree on every tap. Its icon switches between
                    // the chosen and unchosen images.
                    Image(
                        painter = painterResource(
                            id = if (loginViewModel.isAgree.value) R.mipmap.ic_choose
                            else R.mipmap.ic_unchoose
                        ),
                        contentDescription = "",
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .size(12.dp)
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { loginViewModel.isAgree.value = !loginViewModel.isAgree.value }
                            )
                    )
                    val serviceAgreementUrl = "https://www.agreement-host.example/html/service-agreement.html"
                    val privacyAgreementUrl = "https://www.agreement-host.example/html/privacy-agreement.html"
                    // Each bracketed title is wrapped in a string annotation with tag "tag" whose
                    // item is its URL. The plain lead-in and trailing text carry no annotation.
                    val readAndAgreeString = buildAnnotatedString {
                        append("我已阅读并同意相关")
                        pushStringAnnotation("tag", serviceAgreementUrl)
                        withStyle(style = SpanStyle(color = Color(0xFF333333))) {
                            append("《服务协议》")
                        }
                        // This pop closes the annotation opened at 479; withStyle already closed
                        // its own style. Without it the service URL would also cover the privacy
                        // title and the trailing text.
                        pop()
                        pushStringAnnotation("tag", privacyAgreementUrl)
                        withStyle(style = SpanStyle(color = Color(0xFF333333))) {
                            append("《隐私政策》")
                        }
                        pop()
                        // The trailing sentence is appended after both pops, so tapping it finds
                        // no annotation.
                        append(" 首次登录将自动注册")
                    }
                    // onClick receives the tapped character offset. getStringAnnotations with
                    // start = end = offset returns the annotations covering that character. For
                    // example, a tap inside 《服务协议》 yields serviceAgreementUrl, and a tap on the
                    // lead-in yields an empty list, so nothing happens.
                    ClickableText(
                        text = readAndAgreeString,
                        modifier = Modifier.wrapContentWidth(),
                        style = TextStyle(
                            color = Color(0xFF737373),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Start,
                            lineHeight = 18.sp
                        ),
                        onClick = {
                            logD("offset ： $it")
                            readAndAgreeString.getStringAnnotations(
                                start = it,
                                end = it,
                            ).firstOrNull()?.let { result ->
                                if (result.item.isNotEmpty()) {
                                    // goWebView is called with the nav controller and the tapped
                                    // link's URL. Empty items are skipped.
                                    goWebView(navController, result.item)
                                }
                            }
                        }
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
        // The overlay stays in the tree whenever hidePicWebView is false, whether or not
        // showPicWebView is true. When it is not shown, the WebView inside is sized to zero.
        if (!loginViewModel.hidePicWebView.value) {
            PicCheckView()
        }
    }
}

/**
 * This slot holds the captcha WebView created by PicCheckWebView's factory. Its close callback
 * destroys it and clears the slot. There is only one slot, so a newer factory run overwrites the
 * previous reference.
 */
var picCheckWebView: WebView? = null
val sendFailed = mutableStateOf(0)

/**
 * The BoxScope receiver means this can only be called inside a Box. It picks one of the two
 * WebView hosts and draws a full-size loading overlay over it while showLoading is true. Login
 * uses the defaults, which give the tinted background and the host that destroys its WebView on
 * close.
 */
@Composable
fun BoxScope.PicCheckView(hasBg: Boolean = true, isLoginView: Boolean = true) {
    val loginViewModel: LoginViewModel = viewModel()
    // isLoginView chooses the host. PicCheckWebView sends a login code on success and destroys its
    // view on close. DestroyPicCheckWebView calls sendLogoutCode and reloads the page on close.
    if (isLoginView) {
        PicCheckWebView(picCheckUrl)
    } else {
        DestroyPicCheckWebView(picCheckUrl)
    }
    // The loading layer comes after the WebView host, so it draws on top. With hasBg it uses a
    // translucent tint (ARGB alpha 0x30); without it, only the spinner is visible.
    if (loginViewModel.showLoading.value) {
        Box(
            if (hasBg) Modifier
                .fillMaxSize()
                .background(color = Color(0x30f1f3ff))
            else Modifier
                .fillMaxSize()
        ) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(60.dp)
                    .align(
                        Alignment.Center
                    ),
                color = Color.Blue,
            )
        }
    }
}

/**
 * Reset password page: a phone field, a code field with a send button, and a next button. Inputs
 * go into this screen's LoginViewModel inputPhone and inputCode. The send-code state is collected
 * the same way as on the login page.
 */
@Composable
fun ResetPwdScreen() {
    val mViewModel: LoginViewModel = viewModel()
    val nav = LocalNavController.current
    // As on the login page, the state is read during composition, and the branches below run on
    // each recomposition that sees it.
    val sendCodeState = mViewModel._sendCodeState.collectAsState().value

    // The Error branch shows the exception text and calls initSendCode in the same pass.
    if (sendCodeState is SendCodeState.Error) {
        Toast.makeText(LocalContext.current, sendCodeState.exception, Toast.LENGTH_SHORT).show()
        //初始化
        mViewModel.initSendCode()
    }

    // Start sets hidePicWebView and raises the success toast directly in composition, not inside a
    // LaunchedEffect.
    if (sendCodeState is SendCodeState.Start) {
        mViewModel.hidePicWebView.value = true
        Toast.makeText(LocalContext.current, "发送成功！", Toast.LENGTH_SHORT).show()
    }

    Column(modifier = Modifier.fillMaxSize()
        .background(brush = loginBgBrush),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {

        // The app bar here is called without a trailing lambda.
        AppBar("", Color.Transparent)

        Column(modifier = Modifier.padding(horizontal = 24.dp)
            .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // These are the page title and subtitle. They are static and do not depend on any
            // state.
            Text("忘记密码", modifier = Modifier.padding(top = 26.dp),
                color = titleBlack, fontSize = 28.sp, fontWeight = FontWeight.W500,
                textAlign = TextAlign.Start, lineHeight = 28.sp)
            Text("请输入找回密码的手机号码", modifier = Modifier, color = Color(0xFF737373), fontSize = 14.sp,
                textAlign = TextAlign.Start, lineHeight = 32.sp)
            Spacer(Modifier.height(62.dp))

            //手机号 输入框
            var isPhoneFocused by remember { mutableStateOf(false) }
            // This row holds the optional "+86" prefix and the phone field.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The prefix depends on isPwdLogin in this screen's view model, the same flag the
                // login page uses to pick its mode.
                if (!mViewModel.isPwdLogin.value){
                    Text(
                        text = "+86  ", modifier = Modifier.height(32.dp),
                        color = titleBlack, fontSize = 16.sp,
                        textAlign = TextAlign.Start, lineHeight = 16.sp
                    )
                }
                // Unlike the login page, this field writes every edit straight into inputPhone,
                // with no length or digit filter. The keyboard is Phone in code mode and
                // unspecified in password mode.
                BasicTextField(
                    value = mViewModel.inputPhone.value,
                    onValueChange = { mViewModel.inputPhone.value = it },
                    modifier = Modifier
                        .height(32.dp)
                        .weight(1f)
                        .onFocusChanged { focusState ->
                            isPhoneFocused = focusState.isFocused || focusState.hasFocus
                        },
                    textStyle = TextStyle(
                        color = titleBlack,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Start,
                        lineHeight = 16.sp
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if(mViewModel.isPwdLogin.value) KeyboardType.Unspecified else KeyboardType.Phone
                    ),
                    decorationBox = { innerTextField ->
                        Box( // this will provide placeholder-like behavior
                            modifier = Modifier
                                .padding(bottom = 12.dp) // 距离底部的距离
                                .height(32.dp)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The placeholder is always the phone prompt here, whatever the mode,
                            // and only shows while the field is empty.
                            if (mViewModel.inputPhone.value.isEmpty()) {
                                Text(
                                    text = "请输入手机号",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(20.dp),
                                    color = grayB6, fontSize = 16.sp,
                                    textAlign = TextAlign.Start, lineHeight = 16.sp
                                )
                            }
                            if (mViewModel.inputPhone.value.isNotEmpty()) {
                                // The clear icon shows only when there is text and resets
                                // inputPhone to empty. It uses the same no-ripple clickable as the
                                // login page.
                                Image(
                                    painter = painterResource(id = R.mipmap.ic_close),
                                    contentDescription = "",
                                    modifier = Modifier
                                        .size(16.dp)
                                        .align(Alignment.CenterEnd)
                                        .clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null
                                        ) { // 点击时清空输入框文本
                                            mViewModel.inputPhone.value = ""
                                        }
                                )
                            }
                            // innerTextField comes last so the typed text draws above the
                            // placeholder.
                            innerTextField()
                        }
                    },
                )
            }

            //下划线
            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(color = if (isPhoneFocused) Color(0xFF2777FE) else Color(0xFFD8D8D8))
            )

            Spacer(Modifier.height(42.dp))

            //验证码输入框
            var isCodeFocused by remember { mutableStateOf(false) }
            // This starts false, so the code field is masked with PasswordVisualTransformation.
            val isTextVisible = remember { mutableStateOf(false) }
            val visualTransformation = if (isTextVisible.value) {
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            }
            // The code field also takes any edit without filtering. It sets no keyboardOptions, so
            // the default keyboard is used.
            BasicTextField(
                value = mViewModel.inputCode.value,
                onValueChange = { mViewModel.inputCode.value = it },
                modifier = Modifier
                    .height(40.dp)
                    .fillMaxWidth()
                    .onFocusChanged { focusState ->
                        isCodeFocused = focusState.isFocused || focusState.hasFocus
                    },
                textStyle = TextStyle(
                    color = titleBlack,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Start,
                    lineHeight = 16.sp
                ),
                visualTransformation = visualTransformation,
                decorationBox = { innerTextField ->
                    Box( // this will provide placeholder-like behavior
                        modifier = Modifier
                            .padding(bottom = 12.dp) // 距离底部的距离
                            .height(32.dp)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The code placeholder shows only while inputCode is empty.
                        if (mViewModel.inputCode.value.isEmpty()) {
                            Text(
                                text = "请输入验证码",
                                modifier = Modifier
                                    .align(Alignment.CenterStart)
                                    .height(20.dp),
                                color = grayB6, fontSize = 16.sp,
                                textAlign = TextAlign.Start, lineHeight = 16.sp
                            )
                        }
                        Row(modifier = Modifier.align(Alignment.CenterEnd).height(32.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // This button has a fixed width of 104 dp. Every tap calls sendCode,
                            // whatever the current send state and with no agreement check. This
                            // differs from the login page's state dispatch.
                            Box(
                                modifier = Modifier
                                    .height(32.dp)
                                    .width(104.dp)
                                    .border(1.dp, startBtnBg, RoundedCornerShape(6.dp))
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                    ) {
                                        mViewModel.sendCode()
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                // The caption here appends the countdown after "重新获取 ". For
                                // example, Success with downTime 30 reads "重新获取 30". All these
                                // captions share one blue color.
                                val btnText = when(sendCodeState){
                                    is SendCodeState.Success -> "重新获取 " + sendCodeState.downTime
                                    is SendCodeState.Init -> "获取验证码"
                                    is SendCodeState.Finish -> "重新获取"
                                    is SendCodeState.Error -> "重新获取"
                                    is SendCodeState.Sending -> "重新获取"
                                    else -> "获取验证码"
                                }
                                Text(btnText,
                                    color = Color(0xFF2777FE), fontSize = 14.sp,
                                    textAlign = TextAlign.Center, lineHeight = 14.sp)
                            }
                        }
                        innerTextField()
                    }
                },
            )

            Spacer(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(color = if (isCodeFocused) Color(0xFF2777FE) else Color(0xFFD8D8D8))
            )

            Spacer(Modifier.height(64.dp))

            // 下一步 button
            Button(
                onClick = {
                    if (mViewModel.inputPhone.value.isNotEmpty() && mViewModel.inputCode.value.isNotEmpty()) {
                        // JumpTo is called with the route name "ResetPwdScreenPage2" only when
                        // both inputs are non-empty. Otherwise the tap does nothing.
                        JumpTo("ResetPwdScreenPage2")
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(
                        brush = if (mViewModel.inputPhone.value.isNotEmpty() && mViewModel.inputCode.value.isNotEmpty()) startBtnBg
                        else startBtnUnClickBg,
                        shape = RoundedCornerShape(8.dp)
                    ),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.run { buttonColors(containerColor = Color.Transparent) }
            ) {
                Text("")
            }
            Spacer(Modifier.height(24.dp))
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Hosts the login captcha page. The WebView is created once per AndroidView node. Its JsBridge
 * callbacks turn page events into view-model flags and a send-code call. The update block loads or
 * blanks the page according to showPicWebView. The WebView keeps its place in layout, at zero size
 * while hidden.
 */
@Composable
fun PicCheckWebView(url: String) {
    val viewModel: LoginViewModel = viewModel()
    // This scope is tied to this composable's time in the composition. The close callback launches
    // its destroy step here.
    val coroutineScope = rememberCoroutineScope()
    // Full size while the captcha is shown, and zero size otherwise. Together with the visibility
    // change in update, a hidden WebView takes no room and draws nothing.
    val modifier = if (viewModel.showPicWebView.value) {
        Modifier.fillMaxSize()
    } else {
        Modifier.size(0.dp)
    }
    // factory is remembered by viewModel and coroutineScope, so the bridge callbacks capture those
    // two. AndroidView calls the factory once when its node is created.
    AndroidView(
        modifier = modifier,
        factory = remember(viewModel, coroutineScope) {
            { context: Context ->
                val webView = WebView(context).apply {
                    // MATCH_PARENT lets the WebView fill whatever size the Compose modifier gives
                    // its container.
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                // All three callbacks are assigned before webView.init(jsBridge) at 831.
                val jsBridge = JsBridge()
                // When the page reports it is ready, the loading overlay is cleared. If the user
                // has already tapped send and the page is not yet shown, showPicWebView is turned
                // on. This makes the update block reveal the WebView.
                jsBridge.verification_ready = {
                    viewModel.verification_ready = true
                    viewModel.showLoading.value = false
                    if (viewModel.hasClickSend && !viewModel.showPicWebView.value) {
                        viewModel.showPicWebView.value = true
                    }
                }
                // On close, all three flags are reset. A send tap made before the close no longer
                // triggers a code request from a later success.
                jsBridge.verification_close = {
                    viewModel.verification_ready = false
                    viewModel.hasClickSend = false
                    viewModel.showPicWebView.value = false // 收起 WebView
                    coroutineScope.launch(Dispatchers.Main) {
                        // The destroy is dispatched on Dispatchers.Main, where WebView methods are
                        // called. Any exception is logged, and the slot is still left as it was if
                        // destroy throws.
                        try {
                            picCheckWebView?.destroy()
                            picCheckWebView = null
                        } catch (e: Exception) {
                            e.message?.logD()
                        }
                    }
                }
                // The callback parses the JSON into PicCheckData and hands it to setPicValue. A
                // parse failure is only logged. The hasClickSend check and the hide below still
                // run either way.
                jsBridge.verification_success = { json ->
                    try {
                        val data = Gson().fromJson(json, PicCheckData::class.java)
                        viewModel.setPicValue(data!!)
                    } catch (e: Exception) {
                        e.toString().logD()
                    }
                    "viewModel.hasClickSend ${viewModel.hasClickSend}".logD()
                    if (viewModel.hasClickSend) {
                        // A code is sent only if the user tapped send first. A success that
                        // arrives without that tap still hides the page.
                        viewModel.sendCode()
                    }
                    // 验证成功后直接收起 WebView
                    viewModel.showPicWebView.value = false
                    "PicCheckWebView: verification_success executed. showPicWebView set to false.".logD()
                }
                // init is an extension on WebView; it receives the fully wired bridge.
                webView.init(jsBridge)
                webView.webChromeClient = object : WebChromeClient() {}
                // A transparent background lets the login page show around the captcha content.
                webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                // The new WebView is published to the top-level slot so the close callback can
                // destroy it later.
                picCheckWebView = webView
                webView
            }
        },
        update = remember(viewModel, url) {
            { webView: WebView ->
                "PicCheckWebView: Update block executed. showPicWebView=${viewModel.showPicWebView.value}".logD()
                // AndroidView re-runs update when snapshot state read inside it changes. Reading
                // showPicWebView here is what makes this block follow show and hide.
                if (viewModel.showPicWebView.value) {
                    // The page is loaded only when the WebView's current URL differs. Repeated
                    // update runs while visible then do not restart the captcha page.
                    if (webView.url != url) {
                        webView.loadUrl(url)
                        "PicCheckWebView: WebView is now visible and loading URL: $url".logD()
                    }
                    if (webView.visibility != View.VISIBLE) {
                        webView.visibility = View.VISIBLE
                        "PicCheckWebView: WebView visibility set to VISIBLE.".logD()
                    }
                } else {
                    // Loading about:blank when hidden replaces the captcha page. The next show
                    // compares URLs and loads it fresh.
                    if (webView.url != "about:blank") {
                        webView.loadUrl("about:blank")
                        "PicCheckWebView: WebView loading about:blank to clear content.".logD()
                    }
                    if (webView.visibility != View.GONE) {
                        webView.visibility = View.GONE
                        "PicCheckWebView: WebView visibility set to GONE.".logD()
                    }
                }
            }
        }
    )
}

/**
 * Second captcha host, used when isLoginView is false. It differs from PicCheckWebView in four
 * ways. On success it calls sendLogoutCode with the current phone input. On close it reloads the
 * page and keeps the same WebView. Its update loads the URL directly. It never stores the view in
 * picCheckWebView.
 */
@Composable
fun DestroyPicCheckWebView(url: String) {
    val viewModel: LoginViewModel = viewModel()
    val coroutineScope = rememberCoroutineScope()
    "viewModel.showPicWebView.value ${viewModel.showPicWebView.value}".logD()
    // As in PicCheckWebView, the host is full size while showPicWebView is true and zero size
    // otherwise.
    val modifier = if (viewModel.showPicWebView.value) {
        Modifier.fillMaxSize()
    } else {
        Modifier.size(0.dp, 0.dp)
    }
    // The factory is keyed on url as well, so the callbacks rebuild with a new URL. update reads
    // no snapshot state and is remembered by url. After creation it therefore runs again only when
    // url changes, and each run calls loadUrl(url).
    AndroidView(
        modifier = modifier,
        factory = remember(viewModel, coroutineScope, url) {
            { context: Context ->
                val webView = WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                }
                val jsBridge = JsBridge()
                // On ready, the loading overlay is cleared, and the page is shown whenever
                // hasClickSend is true. No check is made on whether it is already showing.
                jsBridge.verification_ready = {
                    viewModel.verification_ready = true
                    viewModel.showLoading.value = false
                    if (viewModel.hasClickSend) {
                        viewModel.showPicWebView.value = true
                    }
                }
                // Close resets the flags and hides the host. It then reloads the page in a
                // coroutine on the remembered scope, so the same WebView is ready for the next
                // check.
                jsBridge.verification_close = {
                    viewModel.verification_ready = false
                    viewModel.hasClickSend = false
                    viewModel.showPicWebView.value = false
                    coroutineScope.launch {
                        webView.loadUrl(url)
                    }
                }
                // showPicWebView is set true at the start and false at the end of this block.
                // Parse failures are only logged. When the user had tapped send, sendLogoutCode
                // gets inputPhone's current value.
                jsBridge.verification_success = { json ->
                    viewModel.showPicWebView.value = true
                    try {
                        val data = Gson().fromJson(json, PicCheckData::class.java)
                        viewModel.setPicValue(data!!)
                    } catch (e: Exception) {
                        e.toString().logD()
                    }
                    "viewModel.hasClickSend ${viewModel.hasClickSend}".logD()
                    if (viewModel.hasClickSend) {
                        viewModel.sendLogoutCode(viewModel.inputPhone.value)
                    }
                    viewModel.showPicWebView.value = false
                }
                // init receives the bridge after all three callbacks are set, the same order as in
                // PicCheckWebView.
                webView.init(jsBridge)
                webView.webChromeClient = object : WebChromeClient() {}
                webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                // This WebView is returned without being stored in picCheckWebView, so the login
                // close callback never destroys it.
                webView
            }
        },
        update = remember(url) {
            { webView: WebView -> webView.loadUrl(url) }
        }
    )
}
