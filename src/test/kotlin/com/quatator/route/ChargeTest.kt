/*
 * Drives the VIP purchase pages end to end against the Stubs cloud server. Helpers find clickables
 * by where they sit relative to a text label. openChargeFromBanner walks from consent through
 * sign-in, router binding and a heartbeat refresh to the charge page. The tests then place orders
 * and check both what the cloud recorded and what the app shows. The cloud, its users and its
 * orders are all reached through Stubs.running, so a started stub set must exist before any helper
 * runs. Each test signs in its own phone number, so orders from different tests never mix.
 */
package com.quatator.route

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quatator.route.stubs.Stubs
import com.quatator.route.util.isVip
import com.quatator.route.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelpay.PayResp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Matches only the page's own clickable nodes. Anything inside a dialog is excluded, so a pop-up's
 * buttons are never picked as page controls.
 */
private val onPage = hasClickAction() and !hasAnyAncestor(isDialog())

/**
 * Finds a snapshot node again by its semantics id. The returned interaction keeps pointing at that
 * exact node even though it was chosen by geometry, not by a matcher.
 */
private fun AppCompose.clickable(node: SemanticsNode) = onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id })

/** The bounds of the text [label] and the clickables on the page, from one look (an answer landing between two looks can move the page). */
private fun AppCompose.clickablesAround(label: String): Pair<Rect, List<SemanticsNode>> {
    val isLabel = hasText(label, substring = true)
    // Label and clickables come from one query over the unmerged tree, so a label nested inside a
    // clickable row is still its own node with its own bounds.
    val nodes = onAllNodes(onPage or isLabel, useUnmergedTree = true).fetchSemanticsNodes()
    // first throws NoSuchElementException when no node carries the label. A clickable label lands
    // in both the label match and the clickable list.
    return nodes.first { isLabel.matches(it) }.boundsInRoot to nodes.filter { onPage.matches(it) }
}

/** Clickable nodes below the text [label], top to bottom then left to right (icons and rows without text too). */
internal fun AppCompose.clickablesBelow(label: String): List<SemanticsNodeInteraction> {
    val (text, clickables) = clickablesAround(label)
    // A node is kept only if its top is at or below the label's bottom edge. Sorting by top, then
    // left, gives reading order, so the indices the tests use depend on the layout at the
    // configured screen size.
    return clickables.filter { it.boundsInRoot.top >= text.bottom }
        .sortedWith(compareBy({ it.boundsInRoot.top }, { it.boundsInRoot.left })).map { clickable(it) }
}

/** The clickable on the line of the text [label], to its right. */
internal fun AppCompose.clickableRightOf(label: String): SemanticsNodeInteraction {
    val (text, clickables) = clickablesAround(label)
    // Picks the first clickable, in snapshot order rather than nearest, whose left edge is at or
    // past the label's right edge and whose vertical centre is within one label height of the
    // label. For example, a label spanning y 100..140 accepts centres from 60 to 180.
    return clickable(clickables.first { n ->
        n.boundsInRoot.left >= text.right && n.boundsInRoot.center.y in (text.top - text.height)..(text.bottom + text.height)
    })
}

/**
 * Signed in with the phone on its bound router's Wi-Fi (the stand-in's operator has the free-time
 * text off), the main page's VIP banner button opens the charge page for the account's kind.
 */
internal fun AppCompose.openChargeFromBanner(phone: String, setUp: (CloudServerUser) -> Unit = {}) {
    // The !! throws when no stubs are running.
    val cloud = Stubs.running!!.cloud
    joinRouterWifi()
    // Set before the app gets past consent, so any later read of the game config sees this
    // property as false.
    cloud.gameConfig.addProperty("showFreeTimeText", false)
    passConsent()
    clickText("以后再说") // the update on offer
    signIn(phone)
    // setUp receives the server-side user right after sign-in, so a caller can change the account
    // before the route choice below reads it.
    setUp(cloud.user(phone)!!)
    runBlocking { UserRepository().bindRoute(Stubs.JIN_ROUTER) }
    // Fetches a heartbeat directly and feeds it to refreshHeartbeatInfo, so the banner appears
    // without waiting for the app's own poll. The cast throws if the heartbeat call does not
    // succeed.
    refreshHeartbeatInfo((runBlocking { UserRepository().getHeartBeat() } as com.quatator.route.base.ApiResult.Success).data)
    // Waits up to 30 s for the banner. waitForIdle then settles the layout so the geometry read
    // next is final.
    waitForText("尊享加速体验", 30_000, substring = true)
    waitForIdle()
    clickableRightOf("尊享加速体验").performClick()
    // The expected route follows the server user's business flag, read again after setUp may have
    // changed it.
    waitForRoute(if (cloud.user(phone)!!.business) "BusinessChargePage" else "ChargePage")
}

internal typealias CloudServerUser = com.quatator.route.stubs.CloudServer.User

/**
 * Formats the user's vipUntil, taken as epoch seconds, in the JVM's default zone as yyyy-MM-dd
 * HH:mm:ss. This is the form the tests compare against on screen and in pc_vip_time.
 */
internal fun expiry(phone: String): String = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    .format(Instant.ofEpochSecond(Stubs.running!!.cloud.user(phone)!!.vipUntil).atZone(ZoneId.systemDefault()))

/** Job 12: buying VIP on route "ChargePage", and the payment results. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ChargeTest {
    // freshAppRule yields the rule chain and the app handle as a pair; only the first is
    // registered as the JUnit rule.
    private val rules = freshAppRule()
    private val app = rules.second
    @get:Rule val chain: TestRule = rules.first
    // A getter, so each use reads whichever stub set is running at that moment.
    private val cloud get() = Stubs.running!!.cloud

    @Test
    fun orderByEitherPayWayStaysUnpaid() {
        val phone = "13800000021"
        app.openChargeFromBanner(phone)
        app.clickText("季卡")
        app.clickablesBelow("开通烬加速特权")[4].performClick() // the second gift (ak)
        // Not ticked: the agreement tip stands first; agreeing pays with Alipay (the default).
        app.clickText("立即支付 78.0元")
        app.clickText("同意并支付")
        // No Alipay app and no network to it: PayTask answers a failure, which the app reports.
        app.waitUntilPosted(30_000) { cloud.sensorData.any { it.get("type").asString == "Recharge_result_error" } }
        // WeChat: not installed here, so no PayReq leaves the app.
        app.clickablesBelow("AK会员有效期")[1].performClick()
        // The price text is unchanged because only the pay way switched; the selected plan is
        // still the 78.0 one.
        app.clickText("立即支付 78.0元")
        app.waitUntilPosted { ShadowToast.getTextOfLatestToast() == "没有安装微信" }
        val orders = cloud.ordersOf(phone)
        // Each payment attempt leaves its own order, in submission order. Neither order is paid,
        // so the user must still not be VIP.
        assertEquals(listOf("ali_mobile", "wx_mobile"), orders.map { it.payWay })
        assertTrue(orders.all { it.status == "unpaid" && it.amount == 78.0 && it.gift == "ak" })
        assertTrue(!isVip.value)
    }

    @Test
    fun paidOrderShowsInTheHeartBeat() {
        val phone = "13800000022"
        app.openChargeFromBanner(phone)
        app.clickText("月卡")
        app.clickText("立即支付 30.0元")
        app.clickText("同意并支付")
        // Waits only for the order to exist, because markPaid needs its serial number.
        app.waitUntil(20_000) { cloud.ordersOf(phone).isNotEmpty() }
        // The payment provider confirms the order: the next heart beat (every 30 s) brings the VIP time.
        assertTrue(cloud.markPaid(cloud.ordersOf(phone).single().sn))
        // 45 s covers one 30 s heartbeat period plus slack.
        app.waitForText("${expiry(phone)} 到期", 45_000)
        assertTrue(isVip.value)
    }

    @Test
    fun weChatResultCancelsOrRefreshes() {
        val phone = "13800000023"
        app.passConsent()
        app.signIn(phone)
        val repo = UserRepository()
        // Submits a WeChat-way order straight through the repository and returns its serial. The
        // cast and the !! throw if the call fails or the reply lacks an sn.
        fun order() = (runBlocking { repo.mobileSubmit(1, "wx_mobile", "yb", 1, false) } as com.quatator.route.base.ApiResult.Success).data!!.sn!!
        // Builds a fresh WXPayEntryActivity and hands it a PayResp carrying the given errCode, as
        // the SDK would after a payment.
        fun weChatAnswers(code: Int) = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
            .also { it.onResp(PayResp().apply { errCode = code }) }
        // The user backs out in WeChat: the unpaid order is cancelled.
        val first = order()
        // -2 is the SDK's user-cancel code. The activity must already be finishing right after it
        // handles the response.
        assertTrue(weChatAnswers(-2).isFinishing)
        app.waitUntilPosted { cloud.ordersOf(phone).single { it.sn == first }.status == "cancelled" }
        // Paid in WeChat (the provider has confirmed it): the heart beat is refreshed at once.
        assertTrue(cloud.markPaid(order()))
        // 0 is the success code. markPaid ran first, so the refreshed heartbeat already carries
        // the VIP time.
        weChatAnswers(0)
        app.waitUntilPosted { isVip.value }
        // pc_vip_time must equal expiry's formatting of the same vipUntil, so the app and this
        // helper must agree on both format and zone.
        assertEquals(expiry(phone), heartBeatResult!!.pc_vip_time)
    }
}
