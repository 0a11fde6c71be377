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
import org.robolectric.shadows.ShadowToast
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
        typeAdminLogin(user, password)
    }

    private fun typeAdminLogin(user: String, password: String) {
        app.waitForRoute("InstallPluginPage")
        val fields = app.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(user)
        fields[1].performTextInput(password)
        app.clickText("下一步")
    }

    // The install's last steps run on the main looper (the bind after 500 ms), whose clock moves only when the test moves it.
    private fun waitForMain() =
        app.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); currentRoute == "main" }

    @Test
    fun installOverSshThenBind() {
        installWith("admin", "asus-admin-03")
        waitForMain()
        val routers = runBlocking { UserRepository().getRouterList() } as ApiResult.Success
        assertEquals(listOf(asus), routers.data!!.map { it.route_mac })
        assertTrue(Stubs.running!!.router.commands.single().endsWith("./'install.sh' 'asus_ax86u'"))
        app.screenshot("plugin-installed.png")
    }

    @Test
    fun wrongPasswordEndsOnFailurePage() {
        installWith("admin", "asus-admin-00")
        app.waitForText("插件安装失败", 30_000)
        assertEquals("InstallPluginPage", currentRoute)
        assertTrue(Stubs.running!!.router.commands.isEmpty())
        app.clickText("重试")
        app.waitForText("请输入路由器管理员账号和密码")
    }

    @Test
    fun reinstallFromTheMainPageAfterTheRouterLostThePlugin() {
        installWith("admin", "asus-admin-03")
        waitForMain()
        // A reset wipes the plug-in: the router drops off the cloud and its card offers 重装插件.
        val cloud = Stubs.running!!.cloud
        cloud.router(asus)!!.addProperty("plugin", false)
        cloud.setOnline(asus, false)
        app.clickText("重装插件")
        typeAdminLogin("admin", "asus-admin-03")
        waitForMain()
        assertEquals(2, Stubs.running!!.router.commands.size)
        assertEquals("安装成功", ShadowToast.getTextOfLatestToast())
        assertTrue(cloud.router(asus)!!.get("online").asBoolean)
    }
}
