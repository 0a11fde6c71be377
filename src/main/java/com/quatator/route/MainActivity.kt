package com.quatator.route

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.navigation.NavController
import com.quatator.route.util.logD
import com.quatator.route.util.UserInfo

class MainActivity : ComponentActivity() {

    companion object {
        // 使用 Compose State 来驱动 UI 更新
        val vipTime: MutableState<Long> = androidx.compose.runtime.mutableStateOf(0L)
        val isLogin: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(
            UserInfo.isLogin
        )
        val vipExpireTime: MutableState<String> = androidx.compose.runtime.mutableStateOf("")
        var showFreeTimeText: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(true)
        var showJinIcon: MutableState<Boolean> = androidx.compose.runtime.mutableStateOf(false)

        var reqVpnService: ActivityResultLauncher<Intent>? = null
        var mainActivity: ComponentActivity? = null
        var appNavController: NavController? = null

        var freeTimeText: MutableState<String> = androidx.compose.runtime.mutableStateOf("")
    }

    init {
        mainActivity = this
    }

    // 处理外联跳转
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        logD("onNewIntent")
        val uri: Uri? = intent.data
        if (uri != null) {
            logD("uri.pat : ${uri.path}")
            if (!uri.path.isNullOrEmpty()) {
                appNavController?.navigate(uri.path!!.replaceFirst("/", ""))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        if (savedInstanceState != null) {
            // 从保存的状态重建时，在新任务中重新启动本页面
            val restartIntent = Intent(this, MainActivity::class.java)
            restartIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(restartIntent)
        }

        WindowCompat.setDecorFitsSystemWindows(window, false)

        // 设置 Compose UI
        setContent {
            MainAppContent()
        }
        mainActivity = this
        init()
    }

    private fun init() {
        reqVpnService =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    }
}
