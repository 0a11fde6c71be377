package com.quatator.route

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quatator.route.stubs.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Remote acceleration of a device's game through the bound router, from the main page's device list. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AccelerationTest {
    private val rules = freshAppRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second
    private val phone = "13800000009"
    private val router = Stubs.JIN_ROUTER
    private val cloud get() = Stubs.running!!.cloud

    /** Seed order of the router's devices: index 1 is the PS5 (games 原神, 使命召唤：战区, Apex英雄), 0 the Switch. */
    private val ps5 = 1

    /** Consent, the phone on the router's Wi-Fi, signed in, the router bound: its device rows show. */
    private fun mainPageWithDevices(vipDays: Int) {
        joinRouterWifi()
        app.passConsent()
        app.signIn(phone, vipDays)
        runBlocking { UserRepository().bindRoute(router, cloud.router(router)!!.get("sn").asString) }
        app.waitForText("PS5-Living", 30_000)
    }

    private fun chooseGameOf(device: Int) {
        app.waitForText("选择游戏")
        app.onAllNodesWithText("选择游戏")[device].performClick()
        app.waitForIdle()
    }

    private fun accOf(device: Int) {
        app.onAllNodesWithText("加速")[device].performClick()
        app.waitForIdle()
    }

    @Test
    fun startShowsDelayThenStop() {
        mainPageWithDevices(vipDays = 30)
        chooseGameOf(ps5)
        app.clickText("原神")
        app.waitForText("原神")
        accOf(ps5)
        app.waitForText("选择区服")
        app.clickText("国服", substring = true)
        app.waitForText("停止", 20_000)
        val acc = cloud.accelerations(router).single()
        assertEquals("00-D9-D1-00-10-02", acc.getAsJsonObject("client").get("mac").asString)
        assertEquals("101", acc.get("game_id").asString)
        assertEquals(1, acc.get("area_id").asInt)
        app.waitForText("ms", substring = true)
        app.screenshot("acc-running.png")
        app.clickText("停止")
        app.waitUntil(20_000) { app.onAllNodesWithText("停止").fetchSemanticsNodes().isEmpty() }
        assertTrue(cloud.accelerations(router).isEmpty())
    }
}
