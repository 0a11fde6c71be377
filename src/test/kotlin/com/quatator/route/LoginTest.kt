/*
 * Covers SMS-code login through the UI against the Stubs cloud. Helpers open the login form and
 * pass the captcha by calling the WebView's JavaScript bridge directly. They then read the code
 * the cloud recorded and type into fields by index. requestLoginCode needs consent already passed
 * and the main page showing, and it returns the code. The tests submit a right or a wrong code,
 * then check the login flags, push alias, heartbeat user and toasts.
 */
package com.quatator.route

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.jpush.android.api.JPushInterface
import com.quatator.route.stubs.CloudServer
import com.quatator.route.stubs.Stubs
import com.quatator.route.util.JsBridge
import com.quatator.route.util.UserInfo
import com.quatator.route.util.getHideStr
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The captcha page's part (no page runs here): ready, then solved, through the bridge `yebaoapp`. */
fun AppCompose.passCaptcha() {
    // Depth-first search of the view tree for the first WebView; returns null when there is none.
    fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    // The !! throws if no WebView is in the window. The cast fails if the object registered under
    // that name is not a JsBridge.
    val bridge = shadowOf(find(activity.window.decorView)!!).getJavascriptInterface("yebaoapp") as JsBridge
    // Ready is reported first, then success with a ticket and randstr JSON, in the order the page
    // itself would report them.
    bridge.invokedNativeFunc("verification_ready", null, null)
    bridge.invokedNativeFunc("verification_success", """{"ticket":"t0","randstr":"r0"}""", null)
    waitForIdle()
}

/** The SMS the stand-in sent to [phone]. */
fun AppCompose.smsTo(phone: String, type: String = CloudServer.LOGIN): String {
    // Polls for up to 15 s, because the code exists only after the app's request reaches the
    // cloud. type selects the kind of code, login by default.
    waitUntil(15_000) { Stubs.running!!.cloud.smsCode(phone, type) != null }
    return Stubs.running!!.cloud.smsCode(phone, type)!!
}

/**
 * The index counts editable nodes in semantics order; an out-of-range index throws.
 */
fun AppCompose.typeInto(field: Int, text: String) = onAllNodes(hasSetTextAction())[field].performTextInput(text)

/** Main page avatar → MyPage → 登录/注册 → phone → 获取验证码 → agreement → captcha: the code sent. */
fun AppCompose.requestLoginCode(phone: String): String {
    onNodeWithContentDescription("Avatar").performClick()
    clickText("登录/注册")
    waitForText("请输入手机号")
    typeInto(0, phone)
    clickText("获取验证码")
    clickText("同意")
    passCaptcha()
    return smsTo(phone)
}

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LoginTest {
    private val rules = freshAppRule()
    @get:Rule val chain: TestRule = rules.first
    private val app = rules.second
    private val phone = "13800000001"

    @Test
    fun logInWithSmsCodeThenBackOnMyPage() {
        app.passConsent()
        val code = app.requestLoginCode(phone)
        // The countdown text shows that the code request succeeded.
        app.waitForText("后可重新获取", substring = true)
        assertTrue(ShadowToast.showedToast("发送成功！"))
        app.typeInto(1, code)
        app.clickText("登录/注册")
        app.waitForText(getHideStr(phone))
        app.waitForText("我的")
        // Both the stored login flag and the observable one must be set.
        assertTrue(UserInfo.isLogin && MainActivity.isLogin.value)
        assertEquals(Stubs.running!!.cloud.user(phone)!!.id, UserInfo.userId)
        // The push alias must be set to the user id at login.
        assertEquals(UserInfo.userId, JPushInterface.alias)
        assertEquals(UserInfo.userId, heartBeatResult?.user_id)
    }

    @Test
    fun wrongCodeShowsServerMessageAndStaysLoggedOut() {
        app.passConsent()
        app.requestLoginCode(phone)
        app.typeInto(1, "000000")
        // The screen's observers of the login state see the failure.
        val states = mutableListOf<LoginState>()
        // Uses the same back-stack entry as the screen, so this is the screen's own LoginViewModel
        // rather than a new one.
        val vm = ViewModelProvider(MainActivity.appNavController!!.currentBackStackEntry!!)[LoginViewModel::class.java]
        // Collects from before the click until cancel, so an Error state is captured even if a
        // later state replaces it.
        val watch = MainScope().launch { vm.loginState.collect { states.add(it) } }
        app.clickText("登录/注册")
        app.waitUntilPosted { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        watch.cancel()
        assertTrue(states.any { it is LoginState.Error })
        assertFalse(UserInfo.isLogin || MainActivity.isLogin.value)
        // The login form is still on screen.
        app.waitForText("+86 ")
    }
}
