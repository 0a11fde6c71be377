/*
 * Shows the cache size and lets the user clear it, with account actions added when logged in. The
 * size is loaded once on an IO thread into a remembered string. The clear item runs the clear
 * step, then reloads the size, then shows a toast, in that order inside one coroutine. Logging out
 * only raises showLogOutDialog.
 */
package com.quatator.route.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quatator.route.LocalNavController
import com.quatator.route.MainActivity
import com.quatator.route.ui.theme.loginBgBrush
import com.quatator.route.util.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 设置：缓存大小与清除；登录后可注销账号、退出登录
 */
@Composable
fun SettingPage() {
    val context = LocalContext.current
    val navController = LocalNavController.current
    // Coroutines launched from this scope are cancelled when SettingPage leaves the composition,
    // including a clear that is still running.
    val scope = rememberCoroutineScope()
    // The value stays empty until the first load finishes, so the item briefly shows no size.
    val cacheSize = remember { mutableStateOf("") }
    // The constant key means the load runs once each time the page enters the composition, not on
    // every recomposition.
    LaunchedEffect(true) {
        cacheSize.value = withContext(Dispatchers.IO) { settingPageCacheSize(context) }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(loginBgBrush)
    ) {
        AppBar("设置", Color.Transparent)
        Column(
            modifier = Modifier
                .padding(16.dp)
                .background(Color.White, RoundedCornerShape(6.dp))
        ) {
            MyPageItem("清除缓存", value = cacheSize.value) {
                scope.launch {
                    // The size is reloaded even when the clear step returns false, so the shown
                    // value always reflects the latest state.
                    val cleared = withContext(Dispatchers.IO) { settingPageClearCache(context) }
                    cacheSize.value = withContext(Dispatchers.IO) { settingPageRefreshCacheSize(context) }
                    // The toast runs back on the scope's own dispatcher, after both IO steps have
                    // returned.
                    toast(if (cleared) "清除成功" else "清除失败")
                }
            }
            // The account-removal item and the logout box read the same flag, so they appear and
            // disappear together.
            if (MainActivity.isLogin.value) {
                MyPageItem("注销账号") { navController.navigate("accountDestroy") }
            }
        }
        if (MainActivity.isLogin.value) {
            Box(
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth()
                    .height(44.dp)
                    .border(1.dp, Color(0xFFEA0000), RoundedCornerShape(8.dp))
                    .clickable(remember { MutableInteractionSource() }, null) {
                        // The tap only raises showLogOutDialog; this page draws no dialog itself.
                        showLogOutDialog.value = true
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(text = "退出登录", color = Color(0xFFEA0000), fontSize = 16.sp)
            }
        }
    }
}
