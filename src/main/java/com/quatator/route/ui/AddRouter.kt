/*
 * Renders the add-device screen: a gradient page with a white card offering two ways to bind
 * hardware and, when MainActivity.showJinIcon is set, a purchase button at the bottom. The box
 * card checks MainActivity.isLogin first, then camera permission, and ends on the ScanPage route.
 * The partner-router card asks for fine location first, only then checks login, and ends on
 * ConnectingPage. Both flows send a logged-out user to LoginScreen, and every navigate call here
 * uses launchSingleTop, so repeated taps do not stack copies of the same destination.
 */
package com.quatator.route.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.quatator.route.LocalNavController
import com.quatator.route.MainActivity
import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.ui.theme.loginBgBrush
import com.quatator.route.ui.theme.startBtnBg
import com.quatator.route.util.goOutWebView
import com.quatator.route.util.logD
import com.quatator.route.util.toast

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun AddRouterPage() {
    // The navigation controller comes from a composition local, so this page must be composed
    // under a provider of LocalNavController.
    val nav = LocalNavController.current
    // Remembered only for this composition and starts false; it becomes true from the grant
    // callback or the launch-time check below, and nothing here sets it back to false.
    var hasCameraPermission by remember {
        mutableStateOf(false)
    }
    // Runs with the user's answer after launchPermissionRequest. On grant it navigates straight to
    // ScanPage, so the same tap that asked for permission still reaches the scanner. On denial it
    // only shows a toast asking the user to grant camera access in system settings.
    val cameraPermissionState = rememberPermissionState(Manifest.permission.CAMERA) {
        if (it) {
            hasCameraPermission = true
            nav.navigate("ScanPage") {
                launchSingleTop = true
            }
        } else {
            "请手动前往设置授予相机权限".toast()
        }
    }
    val vm = viewModel<MainViewModel>()
    // Keyed on Unit, so it runs once when the page enters composition. It copies an already
    // granted camera permission into hasCameraPermission, so a later tap skips the request dialog.
    LaunchedEffect(key1 = Unit, block = {
        if (cameraPermissionState.status.isGranted) {
            hasCameraPermission = true
        }
    })
    Column(
        Modifier
            .fillMaxSize()
            .background(loginBgBrush)
    ) {
        AppBar(title = "添加设备", Color.Transparent)
        Column(
            Modifier
                .padding(top = 30.dp)
                .padding(horizontal = 16.dp)
                .background(Color.White, RoundedCornerShape(8.dp))
                .padding(horizontal = 16.dp, vertical = 20.dp)
        ) {
            Spacer(Modifier.height(4.dp))
            Text(
                "绑定硬件设备，开启网络加速行程",
                color = Color(0xFF333333),
                fontSize = 16.sp,
                fontWeight = FontWeight.W500
            )
            // The same flag also gates the purchase button below; when it is false, only the
            // partner-router card is shown.
            if (MainActivity.showJinIcon.value) {
                Row(Modifier
                    .padding(top = 16.dp)
                    .fillMaxWidth()
                    .background(Color(0xFFE8F0F9), RoundedCornerShape(8.dp))
                    .padding(start = 16.dp)
                    .height(100.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // Login is checked before permission, so a logged-out user is sent to
                        // LoginScreen without ever seeing the camera dialog.
                        if (MainActivity.isLogin.value) {
                            if (hasCameraPermission) {
                                nav.navigate("ScanPage") {
                                    launchSingleTop = true
                                }
                            } else {
                                // The result arrives in the callback passed to
                                // rememberPermissionState above, which does the navigation, so
                                // nothing follows the request here.
                                cameraPermissionState.launchPermissionRequest()
                            }
                        } else {
                            nav.navigate("LoginScreen") {
                                launchSingleTop = true
                            }
                        }
                    }, verticalAlignment = Alignment.CenterVertically){
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "烬加速盒",
                            color = Color(0xFF333333),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.W500
                        )
                        Spacer(Modifier.height(3.dp))
                        Text(
                            "一键加速，网络更快更稳",
                            color = Color(0xFF3E6086),
                            fontSize = 12.sp
                        )
                    }
                    Image(
                        painter = painterResource(id = R.mipmap.ic_router_box),
                        contentDescription = "",
                        Modifier
                            .padding(end = 12.dp)
                            .size(width = 144.dp, height = 100.dp),
                        contentScale = ContentScale.FillBounds,
                    )
                }
            }
            // Unlike the camera path, a location grant is not kept in state, so every tap launches
            // the request. An already granted permission is reported back as granted right away,
            // so the callback still navigates. A denial only writes a debug log and shows the user
            // nothing.
            val locationPermLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { isGranted ->
                if (isGranted) {
                    // 权限已授予，可以进行位置相关操作
                    "定位权限已授予".logD()
                    // Login is checked only after permission is granted, the reverse of the box
                    // card's order, so a logged-out user is asked for location before being sent
                    // to LoginScreen.
                    if (MainActivity.isLogin.value) {
                        nav.navigate("ConnectingPage") {
                            launchSingleTop = true
                        }
                    } else {
                        nav.navigate("LoginScreen") {
                            launchSingleTop = true
                        }
                    }
                } else {
                    // 权限被拒绝
                    "定位权限被拒绝".logD()
                }
            }
            // Setting indication to null removes the press ripple on this card, as on the box card
            // and the purchase button.
            Row(Modifier
                .padding(top = 16.dp)
                .fillMaxWidth()
                .background(Color(0xFFE8F0F9), RoundedCornerShape(8.dp))
                .padding(start = 16.dp)
                .height(100.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) {
                    // Requests ACCESS_FINE_LOCATION alone; the launcher's callback then chooses
                    // between ConnectingPage and LoginScreen.
                    locationPermLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }, verticalAlignment = Alignment.CenterVertically){
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    Text(
                        "合作路由器",
                        color = Color(0xFF333333),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.W500
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "接入合作设备，优化网络",
                        color = Color(0xFF3E6086),
                        fontSize = 12.sp,
                    )
                }
                Image(
                    painter = painterResource(id = R.mipmap.ic_router_box2),
                    contentDescription = "",
                    Modifier
                        .padding(end = 12.dp)
                        .size(width = 144.dp, height = 100.dp),
                    contentScale = ContentScale.FillBounds,
                )
            }
        }
        // Takes up the remaining height of the outer Column, which pushes the purchase button
        // toward the bottom edge, above its 100 dp bottom padding.
        Spacer(Modifier.weight(1f))
        if (MainActivity.showJinIcon.value) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 100.dp)
                    .size(width = 124.dp, height = 44.dp)
                    .background(startBtnBg, shape = CircleShape)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // The shop address is handed to goOutWebView; this button needs neither
                        // login nor any permission.
                        val url = "https://www.shop.example/"
                        goOutWebView(url)
                    },
                contentAlignment = Alignment.Center
            ) {
                Text("购买设备", color = Color(0xffffffff), fontSize = 16.sp, fontWeight = FontWeight.W400)
            }
        }
    }

}
