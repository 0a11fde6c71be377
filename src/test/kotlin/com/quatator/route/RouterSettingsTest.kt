/*
 * Walks the router list page and a router's settings page: the details shown, copying the MAC,
 * opening the router's own admin page in the web view, unbinding, and a second router's state and
 * the add button. Both tests sign in on the router Wi-Fi and bind through bindForSetup before any
 * page opens; back() is how they return a page.
 */
package com.quatator.route

import android.content.ClipboardManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quatator.route.mode.AccReq
import com.quatator.route.stubs.Stubs
import com.quatator.route.ui.mWebView
import kotlinx.coroutines.runBlocking
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 10: the router list page (ClientListPage) and a router's settings (HardSettingPage), unbind. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RouterSettingsTest {
    private val rules = freshAppRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second
    private val phone = "13800000721"

    /**
     * The back dispatcher is driven on the UI thread, where the activity's back handling runs.
     */
    private fun back() = app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun settingsShowTheRouterOpenItsAdminPageThenUnbind() {
        joinRouterWifi()
        app.passConsent()
        app.signIn(phone)
        bindForSetup(Stubs.JIN_ROUTER)
        app.waitForText("jin-JAX3000C", 30_000)
        app.clickRouterIcon(0)
        app.waitForRoute("ClientListPage")
        app.clickText("jin-JAX3000C")
        app.waitForRoute("HardSettingPage")
        app.waitForText("wifi : JIN-2201")
        app.waitForText("JX3000C0001")
        app.clickText(Stubs.JIN_ROUTER)
        // Clicking the MAC copies it; the !! fails if nothing was put on the clipboard.
        val clip = app.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertEquals(Stubs.JIN_ROUTER, clip)
        app.clickText("路由器管理")
        app.waitForRoute("webViewNoAppbar/{url}")
        val url = MainActivity.appNavController!!.currentBackStackEntry!!.arguments!!.getString("url")
        // The admin URL uses the loopback address, the router password with @ encoded as %40, and
        // the #/home fragment.
        assertEquals("http://${InetAddress.getLoopbackAddress().hostAddress}/?password=jin%402201#/home", url)
        // The router's page gets no session of the app.
        app.waitUntil { mWebView?.let { shadowOf(it).lastLoadedUrl }?.contains("#/home") == true }
        // Equal to the navigation argument, so nothing such as a token was added on loading.
        assertEquals(url, shadowOf(mWebView).lastLoadedUrl)
        back()
        app.clickText("路由器解绑")
        app.clickText("解绑")
        app.waitForRoute("ClientListPage")
        app.waitUntil(15_000) { app.onAllNodesWithText("jin-JAX3000C").fetchSemanticsNodes().isEmpty() }
        // After unbind the stub keeps no phone for the router.
        assertEquals("", boundPhone())
        back()
        app.waitForText("Hi，你当前还未绑定硬件设备", 20_000)
    }

    @Test
    fun routerListShowsEachRouterWithItsStateThenAddsOne() {
        joinRouterWifi()
        app.passConsent()
        // 30 VIP days on the account, so the acceleration started below can show.
        app.signIn(phone, vipDays = 30)
        bindForSetup(Stubs.JIN_ROUTER)
        bindForSetup(ASUS_ROUTER)
        // Acceleration is started straight through the repository for one device on the jin
        // router, so its row reads 加速中.
        runBlocking { UserRepository().remoteAcc(Stubs.JIN_ROUTER, "start", AccReq("00-D9-D1-00-10-02", App.channel, "101", "1")) }
        app.waitForText("RT-AX86U", 30_000)
        app.clickRouterIcon(0)
        app.waitForRoute("ClientListPage")
        app.waitForText("连接中 | 加速中", 20_000)
        // Only the router on the phone's LAN shows 连接中.
        assertEquals(1, app.onAllNodesWithText("连接中", substring = true).fetchSemanticsNodes().size)
        app.clickText("RT-AX86U")
        app.waitForRoute("HardSettingPage")
        app.waitForText(ASUS_ROUTER)
        // The partner router's settings offer no 路由器管理 entry.
        assertTrue(app.onAllNodesWithText("路由器管理").fetchSemanticsNodes().isEmpty())
        back()
        app.clickText("添加设备")
        app.waitForRoute("AddRouterPage")
        app.waitForText("合作路由器")
    }
}
