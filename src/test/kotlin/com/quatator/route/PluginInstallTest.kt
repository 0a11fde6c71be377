/*
 * Drives the app with Robolectric and Compose test helpers through installing the plug-in on a
 * partner router, then reads the stub router's received commands and the stub cloud's records to
 * check the outcome. The private extensions split the flow into steps that tests reuse:
 * installWith signs in on the router's Wi-Fi and reaches the admin login, typeAdminLogin fills in
 * and submits that login, and waitForMain steps the main looper until the app is back on main.
 * Each test class builds a fresh app rule for one router MAC, and Stubs.running gives the stub
 * router and cloud that the assertions read.
 */
package com.quatator.route

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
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

/** Signed in on the partner router's Wi-Fi [ssid]: 合作路由器 → the model [routeName] found → 确认绑定 → the admin login typed in. */
private fun AppCompose.installWith(ssid: String, routeName: String, user: String, password: String) {
    joinRouterWifi(ssid)
    // Location is granted before the flow starts, so no permission prompt comes between the clicks
    // that follow.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    passConsent()
    signIn("13800000008")
    clickText("合作路由器")
    waitForText("型号 ：$routeName", 30_000)
    clickText("确认绑定")
    typeAdminLogin(user, password)
}

private fun AppCompose.typeAdminLogin(user: String, password: String) {
    waitForRoute("InstallPluginPage")
    // The first two editable nodes on the page are taken as user then password, so the page must
    // keep that on-screen order.
    val fields = onAllNodes(hasSetTextAction())
    fields[0].performTextReplacement(user)
    fields[1].performTextReplacement(password)
    clickText("下一步")
}

// The install's last steps run on the main looper (the bind after 500 ms), whose clock moves only when the test moves it.
private fun AppCompose.waitForMain() =
    waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); currentRoute == "main" }

/**
 * Fetches the account's routers through the repository and keeps only their MACs; the cast throws
 * if the call did not return ApiResult.Success, and the !! throws if its data is null.
 */
private val boundRouters get() = (runBlocking { UserRepository().getRouterList() } as ApiResult.Success).data!!.map { it.route_mac }

/** Installing the plug-in on a partner router over SSH from the connecting page, then binding it. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PluginInstallTest {
    private val asus = "C8-7F-54-33-44-03"
    /**
     * freshAppRule gives back a pair: the rule chain to install and the app handle the steps run
     * on.
     */
    private val rules = freshAppRule(asus)
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second

    private fun installWith(user: String, password: String) = app.installWith("ASUS-4403", "asus_ax86u", user, password)

    @Test
    fun installOverSshThenBind() {
        installWith("admin", "asus-admin-03")
        app.waitForMain()
        assertEquals(listOf(asus), boundRouters)
        // single() also fails unless exactly one command reached the router; the install command
        // ends by running install.sh with the model name quoted.
        assertTrue(Stubs.running!!.router.commands.single().endsWith("./'install.sh' 'asus_ax86u'"))
        app.screenshot("plugin-installed.png")
    }

    @Test
    fun wrongPasswordEndsOnFailurePage() {
        installWith("admin", "asus-admin-00")
        app.waitForText("插件安装失败", 30_000)
        assertEquals("InstallPluginPage", currentRoute)
        // No command reached the router, so the bad login failed before any install step ran.
        assertTrue(Stubs.running!!.router.commands.isEmpty())
        app.clickText("重试")
        app.waitForText("请输入路由器管理员账号和密码")
    }

    @Test
    fun reinstallFromTheMainPageAfterTheRouterLostThePlugin() {
        installWith("admin", "asus-admin-03")
        app.waitForMain()
        // A reset wipes the plug-in: the router drops off the cloud and its card offers 重装插件.
        val cloud = Stubs.running!!.cloud
        // Marking the stub cloud's record as having no plug-in and going offline is what makes the
        // router's card show 重装插件.
        cloud.router(asus)!!.addProperty("plugin", false)
        cloud.setOnline(asus, false)
        app.clickText("重装插件")
        app.typeAdminLogin("admin", "asus-admin-03")
        app.waitForMain()
        // Two commands in all: the first install plus the reinstall.
        assertEquals(2, Stubs.running!!.router.commands.size)
        assertEquals("安装成功", ShadowToast.getTextOfLatestToast())
        assertTrue(cloud.router(asus)!!.get("online").asBoolean)
    }
}

/** The same install over telnet, on the partner router whose plug-in has connect_type 2. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class TelnetPluginInstallTest {
    /**
     * A second MAC, so this class's fresh app and stubs get the router whose plug-in connects over
     * telnet.
     */
    private val asus = "C8-7F-54-33-44-04"
    private val rules = freshAppRule(asus)
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second

    @Test
    fun wrongPasswordThenInstallOverTelnetAndBind() {
        app.installWith("ASUS-4404", "asus_ac68u", "admin", "asus-admin-00")
        app.waitForText("插件安装失败", 30_000)
        assertTrue(Stubs.running!!.router.commands.isEmpty())
        app.clickText("重试")
        app.typeAdminLogin("admin", "asus-admin-04")
        app.waitForMain()
        assertEquals(listOf(asus), boundRouters)
        // The telnet command differs from the SSH one by ending with "; exit".
        assertTrue(Stubs.running!!.router.commands.single().endsWith("./'install.sh' 'asus_ac68u'; exit"))
        assertTrue(Stubs.running!!.cloud.router(asus)!!.get("plugin").asBoolean)
        app.waitForText("RT-AC68U")
    }
}
