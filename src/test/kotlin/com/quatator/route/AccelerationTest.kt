/*
 * Runs Robolectric UI tests for starting and stopping a remote game acceleration from the main
 * page. Each test gets a fresh app and cloud from freshAppRule and drives the Compose screens by
 * their text. It then checks both what shows on screen and what the cloud recorded. The helpers
 * build the shared path of joining the Wi-Fi, passing consent, signing in and binding the router,
 * and then pick a device row and its game.
 */
package com.quatator.route

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quatator.route.stubs.Stubs
import com.quatator.route.ui.chooseGameClientList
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
    /**
     * JUnit runs the rule chain from freshAppRule around each test; app is the handle used to find
     * nodes and wait.
     */
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second
    private val phone = "13800000009"
    private val router = Stubs.JIN_ROUTER
    /**
     * This is a getter, so each use reads the cloud of the running test; the !! fails if none is
     * running.
     */
    private val cloud get() = Stubs.running!!.cloud

    // The router's devices in the seed's order: a Switch, a PS5 (games 原神, 使命召唤：战区, Apex英雄), ...
    private val switch = 0
    private val ps5 = 1

    /** The phone on the router's Wi-Fi, consent, signed in, the router bound: its device rows show. */
    private fun mainPageWithDevices(vipDays: Int = 30) {
        // chooseGameClientList is state for the whole process, so without this one test's chosen
        // games would carry into the next.
        chooseGameClientList.clear() // as in a new process: no game chosen yet
        joinRouterWifi()
        app.passConsent()
        app.signIn(phone, vipDays)
        // Binds through the repository with the serial number the cloud holds for the router, so
        // the binding screens are not used.
        runBlocking { UserRepository().bindRoute(router, cloud.router(router)!!.get("sn").asString) }
        app.waitForText("PS5-Living", 30_000)
    }

    /** The [index]th "选择游戏" (the rows of devices with no game chosen yet) → the ChooseGame page. */
    private fun openGamesOf(index: Int) {
        // The index counts only rows still showing "选择游戏", so rows that already have a game drop
        // out of the count.
        app.onAllNodesWithText("选择游戏")[index].performClick()
        app.waitForRoute("ChooseGame/{os}/{mac}")
        app.waitForIdle()
    }

    /**
     * Returns the top edge in root coordinates, which the tests use to assert the vertical order
     * of headers and rows.
     */
    private fun top(text: String) = app.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.top

    /**
     * Matches a node whose whole text is digits followed by ms, such as "23ms".
     */
    private val delayText = SemanticsMatcher("a delay in ms") { n ->
        n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { Regex("\\d+ms").matches(it.text) }
    }

    /** The device's button ("加速" or "停止") on the main page. */
    private fun pressAcc(device: Int) {
        app.onAllNodesWithText("加速")[device].performClick()
        app.waitForIdle()
    }

    /**
     * The server sheet counts as closed once its "选择区服" title is no longer displayed.
     */
    private fun waitSheetClosed() = app.waitUntil(10_000) { !app.onNodeWithText("选择区服").isDisplayed() }

    @Test
    fun gameGroupsFollowTheLastPlatformLoaded() {
        app.passConsent()
        val model = ViewModelProvider(app.activity)[MainViewModel::class.java]
        val first = model.getGameList("ps5")
        app.waitUntilPosted { first.isCompleted }
        // The second load, for xbox, must replace the ps5 groups: the expected set has only the
        // xbox games, and 原神 is absent.
        val second = model.getGameList("xbox")
        app.waitUntilPosted { second.isCompleted }
        assertEquals(setOf("使命召唤：战区", "Apex英雄"), model.gameListWithTitle.flatMap { it.second }.map { it.game_name }.toSet())
    }

    @Test
    fun startShowsDelayThenStop() {
        mainPageWithDevices()
        openGamesOf(ps5)
        app.clickText("原神")
        app.waitForText("原神")
        pressAcc(ps5)
        app.waitForText("选择区服")
        app.clickText("国服", substring = true)
        waitSheetClosed()
        app.waitForText("停止", 20_000)
        // single() also checks that exactly one acceleration was started.
        val acc = cloud.accelerations(router).single()
        // This is the PS5 row's MAC, so the game went to the device whose button was pressed.
        assertEquals("00-D9-D1-00-10-02", acc.getAsJsonObject("client").get("mac").asString)
        assertEquals("101", acc.get("game_id").asString)
        assertEquals(1, acc.get("area_id").asInt)
        // the delay the router reports for the line
        app.waitUntil(10_000) { app.onAllNodes(delayText).fetchSemanticsNodes().isNotEmpty() }
        app.waitForText("连接中 | 加速中")
        // no game change while it runs
        app.clickText("原神")
        assertEquals("请先停止加速再切换游戏", ShadowToast.getTextOfLatestToast())
        assertEquals("main", currentRoute)
        app.clickText("停止")
        app.waitUntil(20_000) { app.onAllNodesWithText("停止").fetchSemanticsNodes().isEmpty() }
        assertTrue(cloud.accelerations(router).isEmpty())
        assertEquals(0, app.onAllNodesWithText("加速中", substring = true).fetchSemanticsNodes().size)
    }

    @Test
    fun gamesGroupedByPinyinInitialAndSearch() {
        mainPageWithDevices()
        // The Switch's games lose their "Switch-" prefix and group under their own initials: B before S.
        openGamesOf(switch)
        app.waitForText("宝可梦 朱紫")
        assertEquals(0, app.onAllNodesWithText("Switch-", substring = true).fetchSemanticsNodes().size)
        assertTrue(top("B") < top("宝可梦 朱紫") && top("宝可梦 朱紫") < top("S"))
        assertTrue(top("S") < top("塞尔达传说 王国之泪") && top("S") < top("斯普拉遁3"))
        app.clickText("宝可梦 朱紫")
        app.waitForText("PS5-Living")
        app.waitForText("宝可梦 朱紫")
        // The PS5's: A (Apex英雄), S (使命召唤：战区), Y (原神), in that order; then search, case-insensitive.
        openGamesOf(ps5 - 1)
        app.waitForText("原神")
        assertTrue(top("Apex英雄") < top("使命召唤：战区") && top("使命召唤：战区") < top("原神"))
        // The search button is the clickable node with an empty content description and no text.
        app.onNode(hasClickAction() and hasContentDescription("") and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .performClick()
        app.waitForText("输入你想搜索的内容")
        // Lower-case input still finds "Apex英雄", and 原神 must drop out of the filtered list.
        app.onNode(hasSetTextAction()).performTextInput("apex")
        app.waitForText("Apex英雄")
        assertEquals(0, app.onAllNodesWithText("原神").fetchSemanticsNodes().size)
        app.clickText("Apex英雄")
        // back on the main page, each device with its own game
        app.waitForText("PS5-Living")
        app.waitForText("Apex英雄")
        app.waitForText("宝可梦 朱紫")
        // The chosen games are kept by MAC in the order they were picked: the Switch first, then
        // the PS5.
        assertEquals(listOf("98-B6-E9-00-10-01", "00-D9-D1-00-10-02"), chooseGameClientList.map { it.mac })
    }

    @Test
    fun notVipGetsVipDialog() {
        // With no VIP days, pressing 加速 must open the membership dialog instead of the server
        // sheet.
        mainPageWithDevices(vipDays = 0)
        openGamesOf(ps5)
        app.clickText("原神")
        pressAcc(ps5)
        app.waitForText("付费会员立即享受加速服务", substring = true)
        app.clickText("取消")
        assertEquals(0, app.onAllNodesWithText("付费会员立即享受加速服务", substring = true).fetchSemanticsNodes().size)
        assertTrue(cloud.accelerations(router).isEmpty())
    }

    @Test
    fun forcedFirmwareUpdateComesFirst() {
        // The version is set before sign-in, so the main page loads the old version.
        cloud.router(router)!!.addProperty("version", "0.9.0") // below the firmware's last_force_version
        mainPageWithDevices()
        openGamesOf(ps5)
        app.clickText("原神")
        pressAcc(ps5)
        app.waitForText("固件升级")
        assertEquals("请先升级固件版本", ShadowToast.getTextOfLatestToast())
        app.clickText("立即升级")
        app.waitUntil(15_000) { cloud.router(router)!!.get("version").asString == "1.3.0" }
        // Once the main page has the new version, 加速 opens the server sheet.
        app.waitUntil(20_000) { app.onAllNodesWithText("固件可", substring = true).fetchSemanticsNodes().isEmpty() }
        pressAcc(ps5)
        app.waitUntil(10_000) { app.onNodeWithText("选择区服").isDisplayed() }
        // Opening the sheet alone starts no acceleration.
        assertTrue(cloud.accelerations(router).isEmpty())
    }
}
