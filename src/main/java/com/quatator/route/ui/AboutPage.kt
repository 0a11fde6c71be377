/*
 * Draws the About screen: the app icon and version over the login background gradient, then a
 * white card with three rows. The update row starts aboutCheckUpdate in a coroutine tied to this
 * screen. The two agreement rows open their URLs through goWebView with the current navigation
 * controller.
 */
package com.quatator.route.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.quatator.route.LocalNavController
import com.quatator.route.MainViewModel
import com.quatator.route.R
import com.quatator.route.ui.theme.loginBgBrush
import com.quatator.route.util.UserInfo
import com.quatator.route.util.versionName
import kotlinx.coroutines.launch

/**
 * 关于：版本号、检查更新、协议
 */
@Composable
fun AboutPage() {
    // viewModel() returns the MainViewModel of the nearest ViewModelStoreOwner, so repeated
    // recompositions reuse one instance.
    val viewModel: MainViewModel = viewModel()
    val navController = LocalNavController.current
    // rememberCoroutineScope ties the update check to this composition, so leaving the page
    // cancels a check that is still running.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(loginBgBrush),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A transparent bar lets the gradient background show behind the title.
        AppBar("关于我们", Color.Transparent)
        Spacer(modifier = Modifier.height(32.dp))
        Image(
            painter = painterResource(id = R.mipmap.ic_launcher),
            contentDescription = "",
            modifier = Modifier.size(72.dp)
        )
        Spacer(modifier = Modifier.height(12.dp))
        // versionName is shown after a "V" prefix. For example, versionName 1.2.3 is shown as
        // V1.2.3.
        Text(text = "V$versionName", color = Color(0xFF737373), fontSize = 14.sp)
        // Padding comes before background, so the white rounded card is inset 16dp from the screen
        // edges.
        Column(
            modifier = Modifier
                .padding(16.dp)
                .background(Color.White, RoundedCornerShape(6.dp))
        ) {
            MyPageItem("检查更新") { scope.launch { aboutCheckUpdate(viewModel) } }
            MyPageItem("用户服务协议") { goWebView(navController, UserInfo.URL_SERVICE_AGREEMENT) }
            MyPageItem("隐私政策") { goWebView(navController, UserInfo.URL_PRIVACY_AGREEMENT) }
        }
    }
}
