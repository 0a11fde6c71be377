/*
 * Builds the reset-password form from two remembered strings, one per field, and two focus flags.
 * Each string feeds its BasicTextField and its decorationBox: while a string is empty its hint
 * shows, and the first field also shows a clear icon once text exists. Each focus flag is set from
 * onFocusChanged and read only by the matching underline, to pick its colour. The confirm button's
 * brush is chosen from both strings on each recomposition, so typing in either field can change
 * it. The outer column fills the screen, and a weighted inner column takes the height left under
 * the app bar.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatator.route.LoginViewModel
import com.quatator.route.R
import com.quatator.route.ui.theme.grayB6
import com.quatator.route.ui.theme.loginBgBrush
import com.quatator.route.ui.theme.startBtnBg
import com.quatator.route.ui.theme.startBtnUnClickBg
import com.quatator.route.ui.theme.titleBlack

// Reset-password screen: the title, the two password fields with their
// focus lines and hints, and the confirm button.
@Composable
fun ResetPwdScreenPage2(){
    // The view model comes from the nearest ViewModelStoreOwner, so the screen shares the same
    // LoginViewModel instance with other screens under that owner.
    val viewModel = viewModel<LoginViewModel>()

    // Held with remember, so the text survives recomposition but not a configuration change, which
    // recreates the screen with both fields empty.
    var pwd = remember {
        // Both fields start empty, so the first frame shows both hints, no clear icon and the
        // startBtnUnClickBg button.
        mutableStateOf("")
    }

    var confirmPwd = remember {
        // The confirm text is kept apart from pwd. Nothing shown compares the two strings.
        mutableStateOf("")
    }


    // 监听是否获取焦点
    var isFocus = remember { mutableStateOf(false) }




    // loginBgBrush covers the whole screen behind the app bar and the form.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(loginBgBrush),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        AppBar("", Color.Transparent)

        // weight(1f) gives the form all the height left below the app bar inside the full-screen
        // column.
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .weight(1f)
            ,
            horizontalAlignment = Alignment.Start,

        ) {

            // A lineHeight equal to the font size adds no leading. The 26dp top padding is the
            // only gap above the title.
            Text("重置密码",
                modifier = Modifier
                    .padding(top = 26.dp)
                , color = titleBlack,
                fontSize = 28.sp,
                fontWeight = FontWeight.W500,
                textAlign = TextAlign.Start,
                lineHeight = 28.sp
            )


            // The 6-18 rule is shown only as text. The button brush below depends only on both
            // fields being non-empty.
            Text("请输入6-18位新密码，不含空格和特殊字符",
                modifier = Modifier
                , color = Color(0xFF737373),
                fontSize = 14.sp,
                textAlign = TextAlign.Start,
                lineHeight = 32.sp

            )

            // Leaves 62dp between the instructions and the first field.
            Spacer(modifier = Modifier.height(62.dp))


            // The Row is not given a width, but the weighted field inside it still reaches the
            // width of the form column.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the field fill the rest of the Row's width. The Row has no other
                // children.
                BasicTextField(
                    value = pwd.value,
                    onValueChange = {
                        pwd.value = it
                    },
                    modifier = Modifier
                        .height(32.dp)
                        .weight(1f)
                        .onFocusChanged {
                            // Either focus flag marks the field as active. The flag only picks the
                            // underline colour below, blue while active and gray otherwise.
                            if (it.isFocused || it.hasFocus) {
                                isFocus.value = true
                            } else {
                                isFocus.value = false
                            }
                        },

                    textStyle = TextStyle(
                        color = titleBlack,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Start,
                        lineHeight = 16.sp
                    ),
                    visualTransformation= PasswordVisualTransformation()
                    ,
                    decorationBox = {





                        Box(

                            modifier = Modifier
                                .padding(bottom = 12.dp)
                                .fillMaxWidth()
                                .height(32.dp),

                            ) {




                            // The hint shows only while the field is empty. The clear icon below
                            // uses the opposite test, so the two never show at the same time.
                            if (pwd.value.isEmpty()){
                                // This hint has no align, so it sits at the box's top-start
                                // corner. The confirm hint below is centred vertically instead.
                                Text(text = "请输入新密码",
                                    fontSize = 16.sp,
                                    color = grayB6,
                                    textAlign = TextAlign.Start,
                                    lineHeight = 16.sp,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(20.dp),
                                    )
                            }



                            // The clear icon appears once any character is typed. It is aligned to
                            // the end of the 32dp box, on the same row as the text.
                            if (pwd.value.isNotEmpty()){
                                // The icon comes before it() in the box, so the typed text is
                                // painted over the icon's area where the two overlap.
                                Image(
                                    painterResource(R.mipmap.ic_close),
                                    contentDescription = "",
                                    modifier = Modifier
                                        .align(alignment = Alignment.CenterEnd)
                                        .size(16.dp)
                                        .clickable(interactionSource = remember {
                                            // With a plain interaction source and no indication,
                                            // tapping the icon shows no ripple.
                                            MutableInteractionSource()
                                        }, indication = null) {

                                            // Emptying the value brings the hint back and removes
                                            // this icon on the next recomposition.
                                            pwd.value = ""
                                        }
                                )
                            }



                            // it() draws the editable text and cursor. Without it the field shows
                            // only the hint or the clear icon. It is drawn last, so the typed text
                            // sits above the hint.
                            it()

                        }


                    }
                )
            }

            // A 1dp underline under the first field. Its colour follows isFocus, so it turns blue
            // while the field has focus.
            Spacer(modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(if (isFocus.value) Color(0xFF2777FE) else {
                    Color(0xFFD8D8D8)
                })
            )



            // Leaves 42dp between the first underline and the confirm field.
            Spacer(modifier = Modifier.height(42.dp))


//            REPEAT PASSWORD


            // 监听是否获取焦点
            val isFocus2 = remember { mutableStateOf(false) }
            val isPwdTyping2 = remember {
                mutableStateOf(false)
            }

            // The field stands alone in the Column, so fillMaxWidth takes the place of the Row and
            // weight used by the first field.
            BasicTextField(
                value = confirmPwd.value,
                onValueChange = {
                    confirmPwd.value = it
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(32.dp)


                    .onFocusChanged {
                        // Same focus rule as the first field. This flag drives only the second
                        // underline's colour.
                        if (it.isFocused || it.hasFocus) {
                            isFocus2.value = true
                        } else {
                            isFocus2.value = false
                        }
                    },

                textStyle = TextStyle(
                    color = titleBlack,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Start,
                    lineHeight = 16.sp
                ),
                visualTransformation= PasswordVisualTransformation()
                ,
                decorationBox = {





                    Box(

                        modifier = Modifier
                            .padding(bottom = 12.dp)
                            .fillMaxWidth()
                            .height(32.dp),

                        ) {




                        // The confirm field has a hint but no clear icon. This check only toggles
                        // the hint.
                        if (confirmPwd.value.isEmpty()){
                            // CenterStart centres the 20dp hint vertically within the 32dp box.
                            Text(text = "再次确认",
                                fontSize = 16.sp,
                                color = grayB6,
                                textAlign = TextAlign.Start,
                                lineHeight = 16.sp,
                                modifier = Modifier
                                    .align(Alignment.CenterStart)
                                    .height(20.dp),
                            )
                        }



                        // Draws the editable text and cursor. It comes after the hint so it paints
                        // on top.
                        it()

                    }


                }
            )

            // The same underline rule as the first field, driven by isFocus2.
            Spacer(modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(if (isFocus2.value) Color(0xFF2777FE) else {
                    Color(0xFFD8D8D8)
                })
            )


            // Leaves 64dp between the second underline and the button.
            Spacer(Modifier.height(64.dp))



            // Both fields must be non-empty to get startBtnBg. If either is empty, the button
            // shows startBtnUnClickBg. Only the brush changes here; the button's onClick is not
            // gated by this value.
            val btnBg = if (confirmPwd.value.isNotEmpty() && pwd.value.isNotEmpty()){
                // Example: with pwd "a" and confirmPwd "b", both are non-empty, so startBtnBg is
                // chosen even though the strings differ. With pwd "abc" and confirmPwd empty,
                // startBtnUnClickBg is chosen.
                startBtnBg
            }else{
                startBtnUnClickBg
            }

            // The brush is painted through the modifier with the same 8dp corner shape as the
            // button. containerColor is transparent so that brush shows through instead of the
            // default container colour.
            Button(
                onClick = {

                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(brush = btnBg, shape = RoundedCornerShape(8.dp)),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Transparent
                )
            ) {

                // maxLines = 1 keeps the label on a single line inside the 44dp button.
                Text(
                    text = "确认修改",
                    maxLines = 1,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                )

            }

            // This spacer and the one after it leave 40dp under the button inside the weighted
            // column.
            Spacer(modifier = Modifier.height(24.dp))





            Spacer(Modifier.height(16.dp))




        }




    }
}
