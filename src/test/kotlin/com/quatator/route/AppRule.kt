package com.quatator.route

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.quatator.route.base.ApiResult
import com.quatator.route.stubs.Stubs
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule

/** The stand-ins, then the app started from its launcher activity, as the README's start does. */
fun appRule(): Pair<TestRule, AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>> {
    val compose = createAndroidComposeRule<MainActivity>()
    val stubs = object : ExternalResource() {
        override fun before() { Stubs.start() }
        override fun after() { Stubs.stop() }
    }
    return RuleChain.outerRule(stubs).around(compose) to compose
}

typealias AppCompose = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Waits (real time: the stand-ins answer over sockets) until [text] shows. */
fun AppCompose.waitForText(text: String, timeoutMs: Long = 15_000, substring: Boolean = false) {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}

fun AppCompose.clickText(text: String, substring: Boolean = false) {
    waitForText(text, substring = substring)
    onAllNodesWithText(text, substring = substring)[0].performClick()
    waitForIdle()
}

/** Saves what the first window shows under target/screenshots. */
fun AppCompose.screenshot(name: String): File {
    val bitmap: Bitmap = onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap()
    val dir = File("target/screenshots").apply { mkdirs() }
    return File(dir, name).also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}

/** First open: accepts the consent dialog and waits for the main page. */
fun AppCompose.passConsent() {
    clickText("同意")
    waitForText("用手机加速")
}

/**
 * Signs [phone] in through the app's own calls, with the code the stand-in sent, as the login page
 * does after its captcha (the login page itself is tested in LoginTest). A [vipDays] > 0 makes the
 * account VIP on the stand-in first.
 */
fun AppCompose.signIn(phone: String, vipDays: Int = 0) {
    val repo = UserRepository()
    runBlocking { repo.sendCode(phone) }
    val code = Stubs.running!!.cloud.smsCode(phone)!!
    val data = runBlocking { repo.login(phone, code) }
    reFreshLoginData((data as ApiResult.Success).data)
    if (vipDays > 0) Stubs.running!!.cloud.user(phone)!!.vipUntil = System.currentTimeMillis() / 1000 + vipDays * 86400L
    val beat = runBlocking { repo.getHeartBeat() }
    refreshHeartbeatInfo((beat as ApiResult.Success).data)
    waitForIdle()
}

/**
 * [appRule] for a test that is not the first in its JVM: Robolectric gives each test new
 * preferences but keeps the app's statics, so the screens' login state is reset to the (empty)
 * preferences' before the app starts.
 */
fun freshAppRule(): Pair<TestRule, AppCompose> {
    val (chain, compose) = appRule()
    val reset = object : ExternalResource() {
        override fun before() = com.quatator.route.util.logout()
    }
    return RuleChain.outerRule(reset).around(chain) to compose
}
