package com.quatator.route.ui

import android.widget.Toast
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatator.route.LocalNavController
import com.quatator.route.LoginViewModel
import com.quatator.route.R
import com.quatator.route.SendCodeState
import com.quatator.route.ui.theme.grayB6
import com.quatator.route.ui.theme.loginBgBrush
import com.quatator.route.ui.theme.startBtnBg
import com.quatator.route.ui.theme.startBtnUnCLickBg
import com.quatator.route.ui.theme.titleBlack
import com.quatator.route.util.JumpTo

/**
 * Two-field reset-password form (phone and verification code). All send-code feedback is driven by
 * the LoginViewModel send-code state flow, and the inputs are stored on the view model rather than
 * in local state.
 */
@Composable
fun ResetPwdScreen() {
    // viewModel() returns the instance held by the current ViewModelStoreOwner, so inputPhone,
    // inputCode and isPwdLogin are shared with any other screen that uses the same owner.
    val mViewModel: LoginViewModel = viewModel()
    val nav = LocalNavController.current
    // Reading .value here subscribes this composable, so every new SendCodeState triggers a
    // recomposition of the whole screen.
    val sendCodeState = mViewModel._sendCodeState.collectAsState().value

    // This runs during composition, not in an effect, so the toast is shown on every recomposition
    // while the state is Error. initSendCode is called right after the toast each time.
    if (sendCodeState is SendCodeState.Error) {
        Toast.makeText(LocalContext.current, sendCodeState.exception, Toast.LENGTH_SHORT).show()
        //初始化
        mViewModel.initSendCode()
    }

    // Also runs during composition: while the state stays Start, each recomposition sets
    // hidePicWebView again and repeats the success toast.
    if (sendCodeState is SendCodeState.Start) {
        mViewModel.hidePicWebView.value = true
        Toast.makeText(LocalContext.current, "发送成功！", Toast.LENGTH_SHORT).show()
    }

    Column(modifier = Modifier.fillMaxSize()
        .background(brush = loginBgBrush),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {

        AppBar("", Color.Transparent)

        Column(modifier = Modifier.padding(horizontal = 24.dp)
            .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("忘记密码", modifier = Modifier.padding(top = 26.dp),
                color = titleBlack, fontSize = 28.sp, fontWeight = FontWeight.W500,
                textAlign = TextAlign.Start, lineHeight = 28.sp)
            Text("请输入找回密码的手机号码", modifier = Modifier, color = Color(0xFF737373), fontSize = 14.sp,
                textAlign = TextAlign.Start, lineHeight = 32.sp)
            Spacer(Modifier.height(62.dp))

            //手机号 输入框
            var isPhoneFocused by remember { mutableStateOf(false) }
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The +86 prefix and the phone keypad only appear when isPwdLogin is false. Both
                // read the shared view model flag, so this screen's look depends on the login mode
                // chosen elsewhere.
                if (!mViewModel.isPwdLogin.value){
                    Text(
                        text = "+86  ", modifier = Modifier.height(32.dp),
                        color = titleBlack, fontSize = 16.sp,
                        textAlign = TextAlign.Start, lineHeight = 16.sp
                    )
                }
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
                            // The placeholder and the clear icon below use opposite tests on the
                            // same value, so exactly one of them is shown.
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
                                            // Clearing to "" brings back the placeholder, hides
                                            // this icon, and turns the next button back to its
                                            // inactive background.
                                            mViewModel.inputPhone.value = ""
                                        }
                                )
                            }
                            // Box stacks its children in order, so the real text field is drawn
                            // last, on top of the placeholder and the icon.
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
            // This flag starts false, so the code is masked by PasswordVisualTransformation and
            // shown as plain text only when the flag is true.
            val isTextVisible = remember { mutableStateOf(false) }
            val visualTransformation = if (isTextVisible.value) {
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            }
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
                        // The send-code button sits inside the decoration box, aligned to the end,
                        // so it overlays the right side of the code field.
                        Row(modifier = Modifier.align(Alignment.CenterEnd).height(32.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .height(32.dp)
                                    .width(104.dp)
                                    .border(1.dp, startBtnBg, RoundedCornerShape(6.dp))
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                    ) {
                                        // This only asks the view model to send. Toasts, the
                                        // countdown and the label all follow from the state
                                        // changes that come back.
                                        mViewModel.sendCode()
                                    },
                                contentAlignment = Alignment.Center,
                            ) {
                                // Success shows the countdown, e.g. downTime 59 gives "重新获取 59".
                                // Start is not listed, so it falls to else and shows "获取验证码".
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

            // Underline turns blue while the code field or any of its children has focus, and grey
            // otherwise.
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
                        // Only reached when both fields are non-empty. There is no format check on
                        // the phone number or the code, and the button stays clickable with no
                        // feedback otherwise.
                        JumpTo("ResetPwdScreenPage2")
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(
                        brush = if (mViewModel.inputPhone.value.isNotEmpty() && mViewModel.inputCode.value.isNotEmpty()) startBtnBg
                        else startBtnUnCLickBg,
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
