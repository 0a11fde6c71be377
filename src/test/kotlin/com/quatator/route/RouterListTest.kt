/*
 * Checks the main page's hardware tab with routers bound through the stubs: which router shows as
 * connected, whose devices list shows, and what happens when another account binds the router.
 * mainWithBound reaches the main page signed in with the given MACs bound, and the tests then
 * drive clicks and wait on text.
 */
package com.quatator.route

import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quatator.route.stubs.Stubs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 5: the main page's hardware tab: the bound routers, the one on the LAN, the chosen one's devices or its offline state, a router taken elsewhere. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RouterListTest {
    private val rules = freshAppRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second
    private val phone = "13800000731"

    /**
     * Joins the default router Wi-Fi, passes consent, signs in, then binds each MAC in the order
     * given.
     */
    private fun mainWithBound(vararg macs: String) {
        joinRouterWifi()
        app.passConsent()
        app.signIn(phone)
        macs.forEach { bindForSetup(it) }
    }

    @Test
    fun routersWithTheConnectedOneAndTheChosenOnesDevices() {
        mainWithBound(Stubs.JIN_ROUTER, ASUS_ROUTER)
        app.waitForText("RT-AX86U", 30_000)
        // Matched as a substring, since the label can carry more after it, such as " | 加速中".
        app.waitForText("连接中", 20_000, substring = true)
        app.clickText("jin-JAX3000C")
        app.waitForText("PS5-Living", 20_000)
        // the partner router is offline (no plug-in running): no devices, the way back is reinstalling
        app.clickText("RT-AX86U")
        app.waitForText("路由器已断开", 20_000, substring = true)
        app.waitForText("重装插件")
        // Once the offline router is chosen, the other router's device no longer shows.
        assertTrue(app.onAllNodesWithText("PS5-Living").fetchSemanticsNodes().isEmpty())
        app.screenshot("routers-main.png")
    }

    @Test
    fun routerTakenByAnotherAccountBringsTheNoticeAndMain() {
        mainWithBound(Stubs.JIN_ROUTER)
        app.waitForText("jin-JAX3000C", 30_000)
        app.clickRouterIcon(0)
        app.waitForRoute("ClientListPage")
        // A second phone binds the same router, taking it from this account.
        otherPhoneBinds("13800000732", Stubs.JIN_ROUTER)
        // the next heart beat fetches the notice (event 2)
        app.waitForText("此设备已断开与您的绑定关系", 45_000)
        assertEquals("main", currentRoute)
        app.clickText("我知道了")
        app.waitForText("Hi，你当前还未绑定硬件设备", 20_000)
    }
}
