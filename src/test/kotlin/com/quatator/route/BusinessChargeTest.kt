/*
 * Tests the business plan pages against the cloud stub's user and order records: a business
 * account is opened on BusinessChargePage, a device count and the 20.0 option are picked, and
 * payment either uses exchange coins in full or leaves an unpaid order for the rest. Assertions
 * read both the stub (orders, coins, device limit) and the app's own state (deviceLimit,
 * exchangeCoin), so they check that the cloud and the app agree.
 */
package com.quatator.route

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quatator.route.base.ApiResult
import com.quatator.route.stubs.Stubs
import com.quatator.route.util.deviceLimit
import com.quatator.route.util.exchangeCoin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Job 13: the business plan on route "BusinessChargePage" (devices, exchange coins) and "ChangeProductPage". */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BusinessChargeTest {
    private val rules = freshAppRule()
    private val app = rules.second
    @get:Rule val chain: TestRule = rules.first
    /**
     * Read on each use, because Stubs.running is set only once the rule has started.
     */
    private val cloud get() = Stubs.running!!.cloud

    /** A business account without a plan, holding [coins] exchange coins, on "BusinessChargePage" with [devices] devices and the month plan chosen. */
    private fun choosePlan(phone: String, coins: Int, devices: Int) {
        app.openChargeFromBanner(phone) { it.business = true; it.coins = coins }
        app.waitForText("商户特权未开通")
        val (minus, plus) = app.clickablesBelow("选择设备数")
        while (true) {
            // Reads the shown count from the page each round and clicks plus or minus once toward
            // devices; for example, a page showing 1 with a target of 3 takes two plus clicks.
            val shown = Regex("支持同时加速 (\\d+) 台").find(shownText("支持同时加速"))!!.groupValues[1].toInt()
            if (shown == devices) break
            (if (shown < devices) plus else minus).performClick()
            app.waitForIdle()
        }
        app.clickText("20.0")
        app.clickableRightOf("兑换币").performClick() // use the coins
    }

    private fun shownText(part: String) =
        app.onAllNodesWithText(part, substring = true)[0].fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

    @Test
    fun coinsPayThePlanThenTheDeviceLimitChanges() {
        val phone = "13800000031"
        choosePlan(phone, coins = 100, devices = 3)
        // 3 devices at 20.0 make 60.0, and 100 coins cover all of it.
        app.waitForText("总价60.0元  已抵扣60.0元")
        app.clickText("立即支付")
        app.clickText("同意并支付")
        app.waitForText("到期 | 3台", substring = true)
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast())
        // 100 − 60 leaves 40 coins.
        app.waitForText("（余 40）")
        app.clickText("修改")
        app.waitForRoute("ChangeProductPage")
        app.clickablesBelow("选择设备数")[1].performClick() // + : 4 devices
        app.waitForText("4台")
        // The first clickable below that note opens the confirmation awaited next.
        app.clickablesBelow("系统将根据设备数变化自动计算调整后有效期")[0].performClick()
        app.waitForText("确定将套餐台数更改成4台吗")
        app.clickText("确定")
        app.waitForRoute("BusinessChargePage")
        app.waitForText("到期 | 4台", substring = true)
        assertEquals(4, cloud.user(phone)!!.deviceLimit)
        assertEquals(4, deviceLimit.value)
        assertEquals(40, exchangeCoin.value)
    }

    @Test
    fun aMembersPlanShowsAndPaysForItsCurrentDeviceLimit() {
        val phone = "13800000033"
        app.openChargeFromBanner(phone) { it.business = true }
        app.waitForText("商户特权未开通")
        // The plan arrives with a heart beat: 5 devices, half an hour left.
        cloud.user(phone)!!.apply { deviceLimit = 5; vipUntil = System.currentTimeMillis() / 1000 + 1800 }
        // Fetching and applying the heart beat here makes the app learn the plan now.
        refreshHeartbeatInfo((runBlocking { UserRepository().getHeartBeat() } as ApiResult.Success).data)
        app.waitForText("到期 | 5台", substring = true)
        app.waitForText("5")
        // Changing the plan starts from the current 5 devices, even with under an hour left.
        app.clickText("修改")
        app.waitForRoute("ChangeProductPage")
        app.waitForIdle()
        assertEquals(2, app.onAllNodesWithText("5台").fetchSemanticsNodes().size)
        // Back is pressed on the UI thread because the dispatcher is called directly.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitForRoute("BusinessChargePage")
        app.clickText("20.0")
        app.clickText("立即支付")
        app.clickText("同意并支付")
        // Waits on the stub's order list rather than on screen text.
        app.waitUntil(20_000) { cloud.ordersOf(phone).isNotEmpty() }
        // The order carries the plan's current 5 devices.
        assertEquals(5, cloud.ordersOf(phone).single().deviceLimit)
    }

    @Test
    fun coinsShortOfThePriceGoIntoAnOrder() {
        val phone = "13800000032"
        choosePlan(phone, coins = 50, devices = 3)
        // 50 coins against 60.0 leave 10.0 to pay.
        app.waitForText("总价60.0元  已抵扣50.0元")
        app.waitForText("10.0")
        app.clickText("立即支付")
        app.clickText("同意并支付")
        app.waitUntil(20_000) { cloud.ordersOf(phone).isNotEmpty() }
        val order = cloud.ordersOf(phone).single()
        // In order: vipType, device count and coins used; the 3 devices and all 50 coins go into
        // the order.
        assertEquals(listOf(21, 3, 50), listOf(order.vipType, order.deviceLimit, order.coinsUsed))
        assertEquals(10.0, order.amount, 0.0)
        // Unpaid: the coins stay with the account and no plan starts.
        assertEquals("unpaid", order.status)
        assertEquals(50, cloud.user(phone)!!.coins)
        app.waitForText("商户特权未开通")
    }
}
