/*
 * Builds the "my" page inside BasicBottomSheetContentPageView. It holds a header row with avatar,
 * account line and membership button, and a card of entry rows; the sheet holds the
 * customer-service choices. The sheet lambda and the page lambda both receive the same bs handle.
 * The page row opens the sheet, and the sheet's buttons close it, through the myPage* helpers
 * launched in one remembered coroutine scope. A LaunchedEffect passes haveUpdate to
 * myPageCheckHaveUpdate, and that state drives the red dot on the about row. Login, VIP and
 * business flags are read from MainActivity and util state on every composition.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatator.route.MainActivity
import com.quatator.route.R
import com.quatator.route.UserViewModel
import com.quatator.route.ui.theme.loginBgBrush
import com.quatator.route.ui.theme.titleBlack
import com.quatator.route.util.BasicBottomSheetContentPageView
import com.quatator.route.util.JumpTo
import com.quatator.route.util.UserInfo
import com.quatator.route.util.getHideStr
import com.quatator.route.util.isBusiness
import com.quatator.route.util.isVip
import com.quatator.route.util.startHelperPage
import kotlinx.coroutines.launch

/**
 * 我的：用户与会员信息，设置、关于（有新版本时显示红点）、联系客服
 */
@Composable
fun MyPage() {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so
    // recompositions reuse the same UserViewModel.
    val userViewModel: UserViewModel = viewModel()
    // This scope is tied to MyPage's composition, so coroutines launched from the click handlers
    // are cancelled when the page leaves composition.
    val scope = rememberCoroutineScope()
    // The flag starts false, so the about row shows no red dot until the check sets it.
    val haveUpdate = remember { mutableStateOf(false) }
    // The key true never changes, so the effect runs once each time MyPage enters composition and
    // recomposition does not restart it.
    LaunchedEffect(true) {
        myPageCheckHaveUpdate(userViewModel, haveUpdate)
    }
    // The first lambda is the sheet content and the trailing lambda is the page. Both receive bs,
    // which is how the page controls the sheet.
    BasicBottomSheetContentPageView(sheetContent = { bs ->
        // 联系客服
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = "联系客服", color = titleBlack, fontSize = 17.sp, fontWeight = FontWeight.W500)
            // weight(1f) takes the leftover width and pushes the close icon to the right end of
            // the header.
            Spacer(modifier = Modifier.weight(1f))
            // clickable comes after size, so the touch target is only the 16dp icon.
            Image(
                painter = painterResource(id = R.mipmap.ic_close),
                contentDescription = "",
                modifier = Modifier
                    .size(16.dp)
                    .clickable { scope.launch { myPageCloseSheet(bs) } }
            )
        }
        Text(
            text = "在线客服",
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // In one coroutine, startHelperPage runs only after myPageHideSheetForHelper
                    // returns. clickable precedes padding, so the 16dp padding counts as part of
                    // the touch target.
                    scope.launch {
                        myPageHideSheetForHelper(bs)
                        startHelperPage()
                    }
                }
                .padding(16.dp),
            color = Color(0xFF2777FE),
            fontSize = 16.sp
        )
        Text(
            text = "取消",
            modifier = Modifier
                .fillMaxWidth()
                .clickable { scope.launch { myPageCancelSheet(bs) } }
                .padding(16.dp),
            color = Color(0xFF737373),
            fontSize = 16.sp
        )
    }) { bs ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(loginBgBrush)
        ) {
            // A transparent app bar lets the Column's loginBgBrush background show behind the
            // title.
            AppBar("我的", Color.Transparent)
            // 用户信息，未登录时点击去登录
            Row(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .clickable(remember { MutableInteractionSource() }, null) {
                        // For a logged-in user the header row does nothing when tapped.
                        if (!MainActivity.isLogin.value) JumpTo("LoginScreen")
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(id = R.mipmap.ic_head_panda),
                    contentDescription = "",
                    modifier = Modifier.size(56.dp)
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    // A logged-in user sees getHideStr(UserInfo.phone); a logged-out user sees the
                    // login prompt.
                    Text(
                        text = if (MainActivity.isLogin.value) getHideStr(UserInfo.phone) else "登录/注册",
                        color = titleBlack,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.W500
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // The expiry line needs both login and isVip. If isVip is true while the user
                    // is logged out, the line still shows the no-membership text.
                    Text(
                        text = if (MainActivity.isLogin.value && isVip.value) "会员到期：${MainActivity.vipExpireTime.value}" else "未开通会员",
                        color = Color(0xFF737373),
                        fontSize = 12.sp
                    )
                }
                Spacer(modifier = Modifier.weight(1f))
                // The label depends only on isVip, while the tap target depends on login and
                // isBusiness.
                Text(
                    text = if (isVip.value) "续费" else "开通会员",
                    modifier = Modifier
                        .background(Color(0xFF2777FE), RoundedCornerShape(16.dp))
                        .clickable(remember { MutableInteractionSource() }, null) {
                            // For example, a logged-in user with isBusiness true goes to
                            // BusinessChargePage. A logged-out user always goes to LoginScreen,
                            // whatever isVip says.
                            if (!MainActivity.isLogin.value) {
                                JumpTo("LoginScreen")
                            } else {
                                JumpTo(if (isBusiness.value) "BusinessChargePage" else "ChargePage")
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    color = Color.White,
                    fontSize = 14.sp
                )
            }
            // Padding comes before background, so the white card is inset 16dp from the screen
            // edges.
            Column(
                modifier = Modifier
                    .padding(16.dp)
                    .background(Color.White, RoundedCornerShape(6.dp))
            ) {
                MyPageItem("设置") { JumpTo("SettingPage") }
                // The dot appears only once haveUpdate has been set to true.
                MyPageItem("关于我们", redDot = haveUpdate.value) { JumpTo("AboutPage") }
                // Opening the sheet goes through bs, the same handle the sheet's own buttons use
                // to close it.
                MyPageItem("联系客服") { scope.launch { myPageShowSheet(bs) } }
            }
        }
    }
}

/**
 * 一行入口：文字、可选的红点或右侧文字、箭头
 */
@Composable
internal fun MyPageItem(text: String, redDot: Boolean = false, value: String = "", onClick: () -> Unit) {
    // clickable comes before padding, so the whole padded row is the tap target, and the null
    // indication shows no ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(remember { MutableInteractionSource() }, null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = text, color = titleBlack, fontSize = 16.sp)
        // The dot is 6dp wide with 6dp of start padding, so it adds 12dp of width after the label.
        if (redDot) {
            Box(
                modifier = Modifier
                    .padding(start = 6.dp)
                    .size(6.dp)
                    .background(Color(0xFFEA0000), CircleShape)
            )
        }
        // This spacer pushes the optional value text and the arrow to the right edge.
        Spacer(modifier = Modifier.weight(1f))
        // An empty value draws nothing, and MyPage never passes one, so its rows show only the
        // arrow.
        if (value.isNotEmpty()) {
            Text(text = value, color = Color(0xFF737373), fontSize = 14.sp)
        }
        // The 16dp arrow is always the last element in the row.
        Image(
            painter = painterResource(id = R.mipmap.ic_arrow_right),
            contentDescription = "arrow",
            modifier = Modifier.size(16.dp)
        )
    }
}
