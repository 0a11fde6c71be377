/*
 * Lets the user pick a new device count for the current plan and previews the expiry date that
 * would result before confirming. The count is held in a remembered state that is shared with both
 * ChangeNumBtnImage buttons and with the confirm dialog. A LaunchedEffect keyed on that count
 * recomputes the new vip time from MainActivity.vipTime and deviceLimit through
 * calculateNewVipTime. The difference between new and current time, in seconds, shifts the
 * heartbeat's mobile_vip_time string for display. Confirming opens a dialog whose content calls
 * the view model and then leaves the page.
 */
package com.quatator.route.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel

import com.quatator.route.MainActivity
import com.quatator.route.R
import com.quatator.route.UserViewModel
import com.quatator.route.heartBeatResult
import com.quatator.route.LocalNavController
import com.quatator.route.ui.theme.loginBgBrush
import com.quatator.route.ui.theme.titleBlack
import com.quatator.route.util.deviceLimit

@Composable
fun ChangeProductPage() {
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so the dialog
    // content receives the same model this page holds.
    val model: UserViewModel = viewModel<UserViewModel>()
    // The selection starts at the current deviceLimit, and the recalculation compares against that
    // limit.
    val deviceNum = remember { mutableStateOf(deviceLimit.value) }
    // This starts equal to the current vipTime, so the new date matches the current one until the
    // device count changes.
    val newVipTime = remember { mutableStateOf(MainActivity.vipTime.value) }
    // Captured here and handed to the dialog content, which pops the back stack once the change
    // succeeds.
    val controller = LocalNavController.current
    //当设备数变化时 重新计算日期
    LaunchedEffect(deviceNum.value) {
        // This always starts from the current vipTime and deviceLimit, not the previous
        // newVipTime, so repeated changes don't compound.
        newVipTime.value = calculateNewVipTime(
            MainActivity.vipTime.value,
            deviceLimit.value,
            deviceNum.value
        )
        // Decrementing changes the effect's key, so the recalculation runs again with one fewer
        // device whenever the result drops under 60, down to the current deviceLimit.
        if (newVipTime.value < 60 && deviceNum.value > deviceLimit.value) {
            // Example: with deviceLimit 3 and deviceNum raised to 5, a result under 60 drops the
            // count to 4 and the effect reruns with key 4. This repeats until the result reaches
            // 60 or more, or the count is back at 3.
            deviceNum.value--
        }
    }
    // Held with remember only, so the flag resets to false whenever the page leaves composition.
    val showDialog = remember { mutableStateOf(false) }
    // The dialog receives deviceNum and showDialog so it can read the chosen count and close
    // itself.
    if (showDialog.value) {
        // The Dialog shows in its own window above the page. Back presses and taps outside call
        // onDismissRequest, which only closes it and keeps the chosen count.
        Dialog(
            onDismissRequest = {
                showDialog.value = false
            }, content = {
                ChangeProductPageContent(deviceNum, model, controller, showDialog)
            }

        )
    }
    // Full-screen column: the AppBar sits on the gradient, and below it a weighted white panel
    // takes all remaining height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(loginBgBrush)
    ) {
        AppBar("修改套餐", Color.Transparent)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f) // 设置权重为1f
                .background(
                    color = Color.White,
                    shape = RoundedCornerShape(
                        topStart = 16.dp, topEnd = 16.dp
                    )
                )
                .padding(horizontal = 16.dp)
        ) {
            Text(
                text = "选择设备数",
                color = titleBlack,
                fontSize = 18.sp,
                fontWeight = FontWeight.W500,
                modifier = Modifier.padding(top = 20.dp)
            )
            // Both buttons are passed isChange true, so minus stops at deviceLimit (or 2) and plus
            // stops at 99.
            Row(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(Color(0xFFF9F9F9), shape = RoundedCornerShape(8.dp))
                    .padding(horizontal = 32.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // lef btn
                ChangeNumBtnImage(false, deviceNum, true)
                // Equal-weight spacers on both sides keep the count centred between the two
                // buttons.
                Spacer(modifier = Modifier.weight(1f))
                // Reading deviceNum.value here makes the number recompose on every click of either
                // button.
                Text(
                    text = deviceNum.value.toString(),
                    color = Color(0xFF3D3D3D),
                    fontSize = 16.sp
                )
                Spacer(modifier = Modifier.weight(1f))
                //right btn
                ChangeNumBtnImage(true, deviceNum, true)
            }
            // Receives both the chosen count and the recomputed vip time states, so it updates
            // together with the count and the date below.
            ColumnBasedLayout(deviceNum, newVipTime)
            //当前有效期
            Text(
                text = "当前套餐",

                color = titleBlack,
                fontSize = 18.sp,
                fontWeight = FontWeight.W500,
                modifier = Modifier.padding(top = 32.dp, bottom = 4.dp)
            )
            // Falls back to an empty string when heartBeatResult is null. The new-date text below
            // starts from the same fallback.
            Text(

                text = heartBeatResult?.mobile_vip_time ?: "",
                color = Color(0xFFB6B6B6),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
            //新的有效期
            Text(
                text = "新有效期至",
                color = titleBlack,
                fontSize = 18.sp,
                fontWeight = FontWeight.W500,
                modifier = Modifier.padding(top = 32.dp, bottom = 4.dp)
            )
            // Both vip times are multiplied by 60 to give seconds. For example, current 120 and
            // new 60 give -3600, which moves the shown date back one hour.
            Text(
                //新的有效期
                text = modifyDateTimeStringBySeconds(
                    heartBeatResult?.mobile_vip_time ?: "",
                    newVipTime.value * 60 - MainActivity.vipTime.value * 60
                ),
                color = Color(0xFF2777FE),
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal
            )
            // This weighted spacer pushes the explanation text and the confirm button to the
            // bottom of the white panel.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                //文字解释
                text = "系统将根据设备数变化自动计算调整后有效期",
                color = Color(0xFF737373),
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
            // Tapping only opens the confirmation dialog, and the change itself is made from
            // there.
            Image(
                painter = painterResource(R.mipmap.ic_sure_change),
                contentDescription = "",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .padding(top = 12.dp, bottom = 48.dp)
                    .fillMaxWidth()
                    .height(44.dp)
                    .clickable { showDialog.value = true },
            )
        }
    }
}
