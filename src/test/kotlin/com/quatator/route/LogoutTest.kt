/*
 * Tests that logging out clears the login, VIP and readiness state and the token. Logout happens
 * either through the settings menu or when a 403 reply forces it. assertLoggedOut is the shared
 * check. Each test signs in first, and the first test also binds a router, so the main page's
 * router polling is active when the logout happens.
 */
package com.quatator.route

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quatator.route.stubs.Stubs
import com.quatator.route.util.UserInfo
import com.quatator.route.util.getHideStr
import com.quatator.route.util.isVip
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** MyPage with the user and VIP state, log out from the settings, and a 403 that logs out. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LogoutTest {
    private val rules = freshAppRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second
    private val phone = "13800000002"

    private fun assertLoggedOut() {
        // The check fails if any one of the four flags is still true; the token must also be
        // empty.
        assertFalse(UserInfo.isLogin || MainActivity.isLogin.value || isVip.value || allReady.value)
        assertEquals("", UserInfo.token)
    }

    @Test
    fun myPageShowsVipThenLogOutFromSettings() {
        joinRouterWifi()
        app.passConsent()
        app.signIn(phone, vipDays = 30)
        // With a bound router the main page polls its routers; logged out, it must stop.
        runBlocking { UserRepository().bindRoute(Stubs.JIN_ROUTER) }
        // Waits until the routers are ready, so the logout below happens while polling is active.
        app.waitUntilPosted { allReady.value }
        app.onNodeWithContentDescription("Avatar").performClick()
        app.waitForText(getHideStr(phone))
        // The expected expiry text is read from the latest heartbeat, so it matches whatever the
        // app received.
        app.waitForText("会员到期：${heartBeatResult!!.expired_mobile_time}")
        app.screenshot("my-page.png")
        app.clickText("设置")
        app.clickText("退出登录")
        // Confirms the logout in the dialog.
        app.clickText("退出")
        app.waitForText("用手机加速")
        assertLoggedOut()
    }

    @Test
    fun forbiddenReplyLogsOut() {
        app.passConsent()
        app.signIn(phone)
        app.onNodeWithContentDescription("Avatar").performClick()
        app.waitForText(getHideStr(phone))
        // The account signs in on another phone: the stand-in ends this session.
        val other = UserRepository()
        // A second repository logs the same phone in with a fresh code from the cloud, which ends
        // this app's session on the server.
        runBlocking { other.sendCode(phone); other.login(phone, Stubs.running!!.cloud.smsCode(phone)!!) }
        // Back on the main page its heart beat gets a 403.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitUntilPosted { !MainActivity.isLogin.value }
        assertLoggedOut()
        // Checked by polling, since the toast can be posted after the login flag has already
        // changed.
        app.waitUntilPosted { ShadowToast.showedToast("用户在其他地方登录或登录过期") }
    }
}
