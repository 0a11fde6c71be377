package com.quatator.route

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quatator.route.base.ApiResult
import com.quatator.route.stubs.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** Installing the plug-in on a partner router over SSH from the connecting page, then binding it. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PluginInstallTest {
    private val asus = "C8-7F-54-33-44-03"
    private val rules = freshAppRule(asus)
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second

    /** Signed in on the partner router's Wi-Fi: 合作路由器 → the model found → 确认绑定 → the admin login typed in. */
    private fun installWith(user: String, password: String) {
        joinRouterWifi("ASUS-4403")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.passConsent()
        app.signIn("13800000008")
        app.clickText("合作路由器")
        app.waitForText("型号 ：asus_ax86u", 30_000)
        app.clickText("确认绑定")
        app.waitForRoute("InstallPluginPage")
        val fields = app.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(user)
        fields[1].performTextInput(password)
        app.clickText("下一步")
    }

    @Test
    fun installOverSshThenBind() {
        installWith("admin", "asus-admin-03")
        // The bind waits 500 ms on the main looper, whose clock moves only when the test moves it.
        app.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); currentRoute == "main" }
        val routers = runBlocking { UserRepository().getRouterList() } as ApiResult.Success
        assertEquals(listOf(asus), routers.data!!.map { it.route_mac })
        assertTrue(Stubs.running!!.router.commands.single().endsWith("./'install.sh' 'asus_ax86u'"))
        app.screenshot("plugin-installed.png")
    }

    @Test
    fun wrongPasswordEndsOnFailurePage() {
        installWith("admin", "asus-admin-00")
        app.waitForText("插件安装失败", 30_000)
        app.screenshot("plugin-failed.png")
        assertEquals("InstallPluginPage", currentRoute)
        assertTrue(Stubs.running!!.router.commands.isEmpty())
        app.clickText("重试")
        app.waitForText("请输入路由器管理员账号和密码")
    }
}
