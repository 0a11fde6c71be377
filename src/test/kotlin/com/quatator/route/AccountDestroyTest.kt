/*
 * Drives account deletion end to end through the UI of a freshly reset app: sign in, open settings
 * from the avatar, confirm twice, accept the agreement, then enter the deletion code the cloud
 * stub sent to this phone. The test passes only when the cloud has dropped the user and both login
 * flags the app keeps are false.
 */
package com.quatator.route

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quatator.route.stubs.CloudServer
import com.quatator.route.stubs.Stubs
import com.quatator.route.util.UserInfo
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AccountDestroyTest {
    private val rules = freshAppRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second
    private val phone = "13800000003"

    @Test
    fun deleteAccountFromSettings() {
        app.passConsent()
        app.signIn(phone)
        app.onNodeWithContentDescription("Avatar").performClick()
        app.clickText("设置")
        app.clickText("注销账号")
        app.clickText("已阅读注销须知，下一步")
        app.clickText("确认注销")
        // Moves the Compose test clock 11 s on, so anything that page times in Compose time has
        // run out before the agreement is clicked.
        app.mainClock.advanceTimeBy(11_000)
        app.clickText("我已阅读并同意协议内容")
        app.clickText("获取验证码")
        app.passCaptcha()
        app.typeInto(0, app.smsTo(phone, CloudServer.DELETE))
        app.clickText("确认注销")
        // Polls with the main looper idled, since the deletion finishes in work the app posts
        // rather than in something drawn.
        app.waitUntilPosted { Stubs.running!!.cloud.user(phone) == null && !MainActivity.isLogin.value }
        app.waitForText("清除缓存")
        assertFalse(UserInfo.isLogin || MainActivity.isLogin.value)
    }
}
