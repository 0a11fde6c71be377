/*
 * Tests binding a router from ConnectingPage against the cloud stub, with helpers that other
 * router tests share. The helpers use UserRepository or raw HTTP for set-up and checks (who holds
 * a MAC, a bind from a second account, turning an account business), while the tests drive the UI.
 * connectingPage joins the router's Wi-Fi, grants location, passes consent and signs in, in that
 * order, then opens the "合作路由器" card. The first class uses the default router MAC; the second
 * starts the stubs with JIN_B_ROUTER, and each test signs in its own phone numbers.
 */
package com.quatator.route

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quatator.route.base.ApiResult
import com.quatator.route.mode.BindResult
import com.quatator.route.mode.LoginResultData
import com.quatator.route.stubs.Stubs
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * MACs in the stubs' dash-separated upper-case form; JIN_B_ROUTER is passed to freshAppRule below
 * to make it the phone's router.
 */
const val JIN_B_ROUTER = "A4-5E-60-11-22-02"
const val ASUS_ROUTER = "C8-7F-54-33-44-03"

/** Who the cloud says holds [mac] ("" when free), through the app's own bind-state call. */
fun boundPhone(mac: String = Stubs.JIN_ROUTER): String =
    (runBlocking { UserRepository().getBindState(mac) } as ApiResult.Success<BindResult?>).data!!.let { if (it.had_binding) it.phone else "" }

fun grantPermissions(vararg permissions: String) =
    shadowOf(ApplicationProvider.getApplicationContext<App>()).grantPermissions(*permissions)

/** The signed-in account binds [mac] (set-up, not the job under test). */
fun bindForSetup(mac: String) {
    // The serial number comes from the cloud stub's router record, so the call carries the pair
    // the cloud holds for that MAC.
    runBlocking { UserRepository().bindRoute(mac, Stubs.running!!.cloud.router(mac)!!.get("sn").asString) }
}

/** [phone] binds [mac] from its own phone: its own session on the cloud stand-in. */
fun otherPhoneBinds(phone: String, mac: String) {
    val repo = UserRepository()
    runBlocking { repo.sendCode(phone) }
    // This login gives the second phone a token of its own; the app's stored session is not
    // touched, since no refresh is called with it.
    val login = runBlocking { repo.login(phone, Stubs.running!!.cloud.smsCode(phone)!!) } as ApiResult.Success<LoginResultData?>
    val body = """{"route_mac":"$mac","sn":"${Stubs.running!!.cloud.router(mac)!!.get("sn").asString}","web_password":""}"""
    // Posts the bind straight to the API host with that token and an empty web password; the
    // response is closed unread.
    OkHttpClient().newCall(Request.Builder().url("http://${Stubs.running!!.apiHost}/api/v2/new_mobile_app/game/server/route/new_bind")
        .header("token", login.data!!.token!!).post(body.toRequestBody("application/json".toMediaType())).build()).execute().close()
}

/** The icons beside the router cards on the main page: 0 settings (→ ClientListPage), 1 add (→ AddRouterPage). */
fun AppCompose.clickRouterIcon(index: Int) {
    // Matches clickable nodes whose content description is empty, in the unmerged tree so icons
    // inside merged cards count; the index follows tree order.
    onAllNodes(hasContentDescription("") and hasClickAction(), useUnmergedTree = true)[index].performClick()
    waitForIdle()
}

fun AppCompose.waitForToast(text: String) = waitUntilPosted { ShadowToast.getTextOfLatestToast() == text }

/** Dismisses the bind success dialog (it has no button: back or a tap outside closes it). */
fun AppCompose.dismissBindSuccess(text: String = "设备绑定成功") {
    waitForText(text)
    // Back closes the dialog; the wait then makes sure it is gone before the next step looks at
    // the page.
    Espresso.pressBack()
    waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
}

/** The signed-in account becomes a business one, as its next heart beat tells the app. */
fun AppCompose.becomeBusiness(phone: String) {
    Stubs.running!!.cloud.user(phone)!!.business = true
    // The heart beat is fetched and applied here rather than waited for, so the app sees the flag
    // at once.
    refreshHeartbeatInfo((runBlocking { UserRepository().getHeartBeat() } as ApiResult.Success).data)
    waitForIdle()
}

/** On the main page, signed in as [phone], opens ConnectingPage from the "合作路由器" card and waits for the router. */
fun AppCompose.connectingPage(phone: String, vipDays: Int = 0, ssid: String = "JIN-2201") {
    // Wi-Fi and permission are set before passConsent, while the main page has not yet started up.
    joinRouterWifi(ssid)
    grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    passConsent()
    signIn(phone, vipDays)
    clickText("合作路由器")
    waitForText("型号 ：jin-JAX3000C")
}

/** Job 6: bind the router the phone is connected to from ConnectingPage, and the bind-state branches. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BindRouterTest {
    private val rules = freshAppRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second
    private val phone = "13800000701"

    @Test
    fun freeRouterBindsThenMainListsItsDevices() {
        app.connectingPage(phone)
        app.clickText("确认绑定")
        app.dismissBindSuccess()
        app.waitForRoute("main")
        assertEquals(phone, boundPhone())
        app.waitForText("连接中", 20_000, substring = true)
        app.waitForText("jin-JAX3000C")
        app.waitForText("PS5-Living", 20_000)
        app.screenshot("router-bound.png")
    }

    @Test
    fun boundBySomeoneElseAsksFirstThenBoundByMeOnlySaysSo() {
        val other = "13800000702"
        // The router starts out held by another account, so the app's bind meets the already-bound
        // branch.
        otherPhoneBinds(other, Stubs.JIN_ROUTER)
        app.connectingPage(phone)
        app.clickText("确认绑定")
        app.waitForText("路由器已被绑定，换绑可能会导致加速断开，是否继续？")
        assertEquals(other, boundPhone())
        app.clickText("绑定")
        app.dismissBindSuccess()
        assertEquals(phone, boundPhone())
        app.waitForRoute("main")
        // Mine already: through the "+" beside the router card, then the same card on AddRouterPage
        app.waitForText("jin-JAX3000C", 20_000)
        app.clickRouterIcon(1)
        app.waitForRoute("AddRouterPage")
        app.clickText("合作路由器")
        app.waitForText("型号 ：jin-JAX3000C")
        app.clickText("确认绑定")
        app.waitForToast("您已经绑定了此设备")
        assertEquals("ConnectingPage", currentRoute)
    }

    @Test
    fun businessAccountRefusedOnPersonalRouter() {
        app.connectingPage(phone, vipDays = 30)
        app.becomeBusiness(phone)
        app.clickText("确认绑定")
        app.waitForToast("商业版VIP用户无法绑定个人设备")
        assertEquals("", boundPhone())
        // The refusal also ends the caller's wait (the plug-in page's bind shows its failed step).
        var failed = false
        // Calls the view model's bind directly, with an empty success block, to see its onFailed
        // callback run on the same refusal.
        ViewModelProvider(app.activity)[MainViewModel::class.java].bindRouter(onFailed = { failed = true }) {}
        app.waitUntilPosted { failed }
    }
}

/** Job 6 on a business router (jin_b): a personal VIP is refused, anyone else upgrades and gives the admin password. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BindBusinessRouterTest {
    private val rules = freshAppRule(JIN_B_ROUTER)
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second

    @Test
    fun personalVipRefusedThenNonVipUpgradesWithAdminPassword() {
        app.connectingPage("13800000711", vipDays = 30, ssid = "JINB-2202")
        app.clickText("确认绑定")
        app.waitForToast("个人VIP用户无法绑定商业版设备")
        assertEquals("", boundPhone(JIN_B_ROUTER))
        val phone = "13800000712"
        app.signIn(phone)
        app.clickText("确认绑定")
        app.waitForText("账号升级说明")
        app.waitForText("确定升级", 10_000)
        app.clickText("确定升级")
        app.waitForText("请输入管理员密码")
        // A wrong admin password first; after its toast the field's text is replaced, not appended
        // to, with the accepted one.
        app.onNode(hasSetTextAction()).performTextInput("jinb@0000")
        app.clickText("确定")
        app.waitForToast("管理员密码错误")
        app.onNode(hasSetTextAction()).performTextReplacement("jinb@2202")
        app.clickText("确定")
        app.dismissBindSuccess()
        app.waitForRoute("main")
        assertEquals(phone, boundPhone(JIN_B_ROUTER))
        assertTrue(Stubs.running!!.cloud.user(phone)!!.business)
    }
}
